/*
 * Carries one request's action, service path, named arguments, optional upload file and creation
 * time. Arguments live in a map, so adding an existing key replaces its value.
 */
package com.quanerix.mywine.trans;

import com.quanerix.mywine.entity.UploadFile;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestPacket implements Serializable {
    public String action;
    public String servicePath;
    public Map<String, Object> arguments = new HashMap<String, Object>();
    public UploadFile uploadFile;
    public Date date = new Date();

    public void addArgument(String argKey, Object argValue) {
        arguments.put(argKey, argValue);
    }

    public Object getArgument(String argKey) {
        return arguments.get(argKey);
    }

    public void clearArgs() {
        arguments.clear();
    }

    /**
     * Joins the arguments as key=value pairs separated by '&', in map iteration order, with values
     * as they are; {a=1} gives "a=1", and an empty map gives "".
     */
    public String toString() {
        StringBuilder args = new StringBuilder();
        Iterator<String> keys = arguments.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (args.length() > 0)
                args.append("&");
            args.append(key + "=" + arguments.get(key));
        }
        return args.toString();
    }
}
