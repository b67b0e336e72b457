/*
 * Adapts a list of DictItems to a list view with two row layouts: items with a null Code are drawn
 * as group rows, and the others as item rows whose checkbox shows only in check mode. The caller's
 * list is held directly, so the add, remove and clear methods change it, and the adapter never
 * calls notifyDataSetChanged itself.
 */
package com.quanerix.mywine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quanerix.mywine.entity.DictItem;

import java.util.ArrayList;
import java.util.List;

public class DictItemAdapter extends BaseAdapter{
    private Context mContext;
    private boolean checkMode;
    /**
     * Caller's list, held without copying; getCount treats null as empty.
     */
    private List<DictItem> list;
    private LayoutInflater inflater;


    public DictItemAdapter(Context context, List<DictItem> list){
        checkMode = false;
        this.mContext  = context;
        inflater  = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    public boolean getCheckMode(){
        return checkMode;
    }

    /**
     * Affects only rows drawn afterwards, so the caller must refresh the view.
     */
    public void setCheckMode(boolean visible){
        checkMode = visible;
    }

    public Context getContext(){
        return mContext;
    }

    @Override
    public int getCount() {
        if(list==null) return 0;
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DictItem getItem(int position) {
        // Out-of-range positions give null, which getItemViewType maps to -1.
        if(position < list.size()){
            return list.get(position);
        }
        return null;
    }

    public void reload(ArrayList<DictItem> items){
        this.list = items;
    }

    public void addItem(DictItem dict){
        this.list.add(dict);
    }

    public void addAllItems(List<DictItem> items){
        this.list.addAll(items);
    }

    public void removeItem(int index){
        this.list.remove(index);
    }

    public List<DictItem> getAllItem(){
        return this.list;
    }

    /**
     * Built from each item's Checked flag; getView only displays that flag and never sets it.
     */
    public List<DictItem> getCheckedItems(){
        List<DictItem> result = new ArrayList<DictItem>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Checked) result.add(list.get(i));
        }
        return result;
    }

    public void clear(){
        this.list.clear();
    }

    @Override
    public int getViewTypeCount() {
        // Type 0 is a group row and type 1 an item row, matching getItemViewType.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DictItem dict = getItem(position);
        if(dict==null) return -1;
        if(dict.Code==null) return 0;
        else return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DictItem dict = list.get(position);
        ViewHolder holder;
        View result;
        int type = getItemViewType(position);
        // Rows with no item return convertView unchanged, which may be null.
        if(type<0) return convertView;
        if (convertView == null) {
            if(type==0) result = inflater.inflate(R.layout.maijiu_byvinifera_itemgroup,null);
            else result = inflater.inflate(R.layout.maijiu_byvinifera_item,null);
            holder = new ViewHolder();
            holder.labTitle = (TextView)result.findViewById(R.id.labName);
            // Group layouts may lack chkCode, so it can be null and is tested below.
            holder.chkCode = (CheckBox)result.findViewById(R.id.chkCode);
            result.setTag(holder);
        } else {
            result = convertView;
            // The recycled view has the same type, because the list view reuses rows by
            // getItemViewType, so its tag is the matching holder.
            holder = (ViewHolder)result.getTag();
        }

        holder.labTitle.setText(dict.Name);
        if(holder.chkCode!=null){
            if (checkMode) {
                holder.chkCode.setVisibility(View.VISIBLE);
                holder.chkCode.setChecked(dict.Checked);
            } else {
                holder.chkCode.setVisibility(View.GONE);
            }
        }
        return result;
    }


    private class ViewHolder{
        TextView labTitle;
        CheckBox chkCode;
    }
}
