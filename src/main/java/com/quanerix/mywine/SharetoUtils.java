/*
 * Builds share content for several kinds of records, such as reviews, collections, events, shops,
 * listings and reference entries, and opens the Umeng share board. When the user picks a platform,
 * the board listener shapes that content for the platform. Each public share method formats a
 * subject, a text and a detail-page URL, then passes them to openShare. openShare copies them,
 * with the logging data, into static fields. The two listeners read those fields later, so the
 * values from the most recent openShare call are the ones shared and logged. After a successful
 * share by a signed-in user, submitShareLog posts a record to the server on a background thread.
 */
package com.quanerix.mywine;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.quanerix.mywine.entity.GrapeInfo;
import com.quanerix.mywine.entity.JiuXun;
import com.quanerix.mywine.entity.ResponseError;
import com.quanerix.mywine.entity.SpecialistAppraise;
import com.quanerix.mywine.entity.Wine;
import com.quanerix.mywine.entity.WineAppraise;
import com.quanerix.mywine.entity.WineShop;
import com.quanerix.mywine.entity.WineryInfo;
import com.quanerix.mywine.trans.RequestPacket;
import com.quanerix.mywine.trans.ResponseHandler;
import com.quanerix.mywine.trans.ResponsePacket;
import com.quanerix.mywine.trans.TransServer;

import java.util.Date;

/**
 * 分享实用工具
 */
public class SharetoUtils {
    //分享参数
    private static Activity activity;
    /**
     * Share content set by openShare and read by shareBoardlistener when a platform is picked;
     * sharePic may be null, and then no image is attached.
     */
    private static String shareUrl;
    private static String sharePic;
    private static String shareSubject;
    private static String shareText;

    //分享记录日志参数
    private static String httpServerHost;
    /**
     * Logging data read by umShareListener and submitShareLog; a userId of 0 means no ticket was
     * found, and such shares are not logged.
     */
    private static String from;
    private static int userId;
    private static int targetId;
    /**
     * Brand prefix placed in the bracketed subject of most share methods.
     */
    private static String appname = "iWine";
    /**
     * 打开对话框，并且自定义分享面板的展示内容
     *
     * @param activity
     * @param sharePic     分享的图片
     * @param shareUrl     网址
     * @param shareText    文本
     * @param shareSubject 分享主题，标题
     * @param from         分享来源
     * @param targetId     分享内容ID
     */
    private static void openShare(Activity activity, String sharePic, String shareUrl, String shareText
            , String shareSubject, String from, int targetId) {
        // Every logging and content field is overwritten before the board opens, so the listeners
        // below see this call's values.
        SharetoUtils.from = from;
        // Without a ticket, userId is reset to 0.
        if (Utility.getTicket(activity) != null) {
            userId = Utility.getTicket(activity).UserId;
        } else {
            userId = 0;
        }
        SharetoUtils.targetId = targetId;
        // The host is captured here because submitShareLog runs later, on another thread, and
        // builds its TransServer from this field.
        httpServerHost = Utility.getHttpServerHost(activity);

        SharetoUtils.activity = activity;
        SharetoUtils.shareUrl = shareUrl;
        SharetoUtils.sharePic = sharePic;
        SharetoUtils.shareSubject = shareSubject;
        SharetoUtils.shareText = shareText;

        ShareAction shareAction = new ShareAction(activity);
        // Only these eight targets appear on the board, and shareBoardlistener has a branch for
        // each of them.
        shareAction.setDisplayList(SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_FAVORITE
                , SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        // A board click goes to shareBoardlistener rather than sharing at once, so the content can
        // be shaped per platform.
        shareAction.setShareboardclickCallback(shareBoardlistener);
        shareAction.open();
    }

    /**
     * 提交分享记录，分享类别(type)取自from:
     * <ul>
     * <li>jiuping		酒评</li>
     * <li>appraise		专家评分</li>
     * <li>cangjiu		藏酒</li>
     * <li>jiuxun		酒讯</li>
     * <li>shop	    	酒市</li>
     * <li>maijiu	    	买酒</li>
     * <li>grapeInfo	葡萄品种资料</li>
     * <li>wineryInfo	酒庄资料</li>
     * </ul>
     *
     * @param action 分享平台
     */
    private static void submitShareLog(final String action) {
        // Each call starts its own thread, so the network request is made off the calling thread.
        new Thread(new Runnable() {
            public void run() {
                RequestPacket requestPacket = new RequestPacket();
                requestPacket.servicePath = "/SystemService/";
                requestPacket.action = "ShareLog";
                //userId, targetId, action, type, client等
                requestPacket.addArgument("userId", userId);
                requestPacket.addArgument("targetId", targetId);
                requestPacket.addArgument("action", action);
                requestPacket.addArgument("type", from);
                requestPacket.addArgument("client", "android");
                final ResponsePacket response = new ResponsePacket();
                TransServer transServer = new TransServer(httpServerHost);
                ApiUtils.packagingArgument(requestPacket);
                transServer.request(requestPacket, new ResponseHandler() {
                    // Failures are only printed; the share itself is unaffected and nothing is
                    // retried.
                    public void onError(Object sender, RequestPacket req, Exception e) {
                        e.printStackTrace();
                    }

                    public void onReceive(Object sender, RequestPacket req, String json) {
                        response.Error = ResponseError.parseJson(json);
                        if (response.Error == null) {
                            response.ResponseHTML = json;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 专家评分</p>
     * 名称 地区 年份 评分  推荐  简评
     */
    public static void shareAppraise(Activity activity, String jiuName, String areaName
            , String picUrl, Integer year, SpecialistAppraise appraise, int jiuId) {

        String url = "http://m.quanerix.com/JiupingDetail.aspx?id=" + jiuId;
        // The year is dropped when it is null or not positive; jiuName "A", areaName "B" and year
        // 2015 fill the placeholders as "A", "B" and 2015.
        String subject = Utility.format("【" + appname + "专家酒评】{0}({1}) {2}"
                , jiuName, areaName, (year == null || year <= 0) ? "" : year);
        // Recommend is halved to give the star count, so a Recommend of 8 is shown as 4 stars.
        String text = Utility.format("评分:{0},推荐度:{1}星,简评:{2}"
                , appraise.OverallScore, appraise.Recommend / 2, appraise.Comment);

        //----友盟分享
        openShare(activity, picUrl, url, text, subject, "appraise", jiuId);
    }

    /**
     * 酒评</p>
     * 点评人 名称 地区 年份 评分  推荐  评语
     */
    public static void shareWineDP(Activity activity, String jiuName, String areaName
            , String picUrl, Integer year, WineAppraise appraise, int jiuId) {

        String url = "http://m.quanerix.com/JiupingDetail.aspx?id=" + jiuId;
        // The subject starts with the reviewer's nickname rather than the brand; the year rule
        // matches shareAppraise.
        String subject = Utility.format("【{0}点评】{1}({2}) {3}"
                , appraise.UserNick, jiuName, areaName, (year == null || year <= 0) ? "" : year);
        String text = Utility.format("评分:{0},推荐度:{1}星, 评语:{2}"
                , appraise.OverallScore, appraise.Recommend / 2, appraise.Comment);

        //----友盟分享
        openShare(activity, picUrl, url, text, subject, "jiuping", jiuId);
    }

    /**
     * 藏酒</p>
     * 名称 地区 年份
     */
    public static void shareCangJiu(Activity activity, String jiuName, String areaName
            , String picUrl, Integer year, Wine wine, String note, String price, String count, int id) {

        String url = "http://m.wines-info.com/CangjiuView.aspx?id=" + id;
        // This is the same year rule as the other methods, written with the test inverted.
        String subject = Utility.format("【" + appname + "藏酒】{0}({1}) {2}"
                , jiuName, areaName, (year != null && year > 0) ? year : "");
        // count adds a leading comma plus its value only when it is non-empty; otherwise the third
        // argument is empty.
        String text = Utility.format("{0},{1}{2}", note, price
                , count != null && count.length() > 0 ? "," + count : "");

        //----友盟分享
        openShare(activity, picUrl, url, text, subject, "cangjiu", id);
    }

    /**
     * 酒讯 标题 时间 地点</p>
     * 联系人 电话 邮箱  内容
     */
    public static void shareJiuxun(final Activity activity, JiuXun jiuXun) {
        String url = "http://m.quanerix.com/jxView.aspx?id=" + jiuXun.JiuXunId;
        //地址
        String address = "";
        // Without a city id, the address starts with the street address alone.
        if (jiuXun.CityId != null) {
            address = Utility.getCityName(activity, jiuXun.CityId);
        }
        String subject = Utility.format("【{0}】{1}", jiuXun.Title
                , Utility.formatDateTime(new Date(jiuXun.StartTime), "yyyy年MM月dd日"));
        // Each optional contact argument brings its own leading label and comma, or is empty when
        // the field is null or empty, so missing fields leave no stray labels.
        String text = Utility.format("地点：{0}{1}{2}{3}，{4}"
                , address + (StringUtils.isNullOrEmpty(jiuXun.Address) ? "" : jiuXun.Address), StringUtils.isNullOrEmpty(jiuXun.Contact) ? "" : "，联系人：" + jiuXun.Contact
                , StringUtils.isNullOrEmpty(jiuXun.Phone) ? "" : "，电话：" + jiuXun.Phone, StringUtils.isNullOrEmpty(jiuXun.Email) ? "" : "，邮箱：" + jiuXun.Email
                , jiuXun.Intro);

        //----友盟分享
        openShare(activity, jiuXun.PicUrl, url, text, subject, "jiuxun", jiuXun.JiuXunId);
    }

    /**
     * 酒市 店名 地址 联系人 电话</p>
     * 邮箱 QQ  简介
     */
    public static void shareWineShop(final Activity activity, WineShop shop) {
        String url = "http://m.quanerix.com/JiushiShop.aspx?id=" + shop.ShopId;
        //地址
        String address = "";
        if (shop.CityId != null) {
            address = Utility.getCityName(activity, shop.CityId);
        }
        String subject = Utility.format("【" + appname + "酒市】{0}", shop.Name);
        // This follows the same optional-field pattern as shareJiuxun, with QQ added and the intro
        // under the 简介 label.
        String text = Utility.format("地址：{0}{1}{2}{3}{4}，简介：{5}"
                , address + (StringUtils.isNullOrEmpty(shop.Address) ? "" : shop.Address), StringUtils.isNullOrEmpty(shop.Contact) ? "" : "，联系人：" + shop.Contact, StringUtils.isNullOrEmpty(shop.Phone) ? "" : "，电话：" + shop.Phone
                , StringUtils.isNullOrEmpty(shop.Email) ? "" : "，邮箱：" + shop.Email, StringUtils.isNullOrEmpty(shop.QQ) ? "" : "，QQ：" + shop.QQ
                , shop.Intro);

        //----友盟分享
        String pic = shop.Photos != null && shop.Photos.size() > 0 ? shop.Photos.get(0).Url : null;
        // The first photo's URL, if there is one, becomes the image; a null or empty photo list
        // sends no picture.
        openShare(activity, pic, url, text, subject, "shop", shop.ShopId);
    }

    /**
     * 买酒
     * 酒名  产地 年份 品牌 类别 零售价格 销售商 地址 联系电话
     */
    public static void shareMaijiu(final Activity activity, String jiuName, String country, String picUrl
            , String year, String brand, String category, Double price, String advName, String address
            , String phone, Integer id) {
        String url = "http://m.quanerix.com/JiushiItemView.aspx?id=" + id;
        // A null year or "NV" is dropped from the subject.
        String subject = Utility.format("【" + appname + "买酒】{0}({1}) {2}", jiuName, country, year == null || year.equals("NV") ? "" : year);
        // The phone part is added only when phone is non-empty.
        String text = Utility.format("{0},{1},零售价：{2}元，销售商：{3}，地址：{4}{5} ", brand, category, price
                , advName, address, !StringUtils.isNullOrEmpty(phone) ? "，联系电话：" + phone : "");

        //----友盟分享
        openShare(activity, picUrl, url, text, subject, "maijiu", id);
    }

    /**
     * 分享葡萄品种资料
     */
    public static void shareGrapeInfo(Activity activity, GrapeInfo info) {
        String url = "http://m.quanerix.com/BriefingGrapeDetail.aspx?id=" + info.Id;
        String subject = Utility.format("【" + appname + "葡萄品种资料】{0}", info.Name);
        String content = Utility.format("{0}", Utility.innerText(info.Content));
        openShare(activity, info.Pic, url, content, subject, "grapeInfo", info.Id);
    }

    /**
     * 分享酒庄资料
     */
    public static void shareWineryInfo(Activity activity, WineryInfo info) {
        String url = "http://m.quanerix.com/BriefingGrapeDetail.aspx?id=" + info.Id;
        String subject = Utility.format("【" + appname + "酒庄资料】{0} {1}", info.NameCN, info.NameEN);
        String text = Utility.format("{0}", Utility.innerText(info.Intro));
        openShare(activity, info.Pic, url, text, subject, "wineryInfo", info.Id);
    }

    /**
     * 对话框事件
     */
    private static ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            Utility.println("ShareBoardlistener.onclick 分享到:" + share_media);

            // The action is built against the activity saved by openShare, and umShareListener
            // receives the result.
            ShareAction shareAction = new ShareAction(activity)
                    .setPlatform(share_media).setCallback(umShareListener);
            // WEIXIN_CIRCLE shares a web link with a thumbnail and a title only; shareText is not
            // set as the description.
            if (share_media == SHARE_MEDIA.WEIXIN_CIRCLE) {
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                shareAction.withMedia(web);
            } else if (share_media == SHARE_MEDIA.WEIXIN) {
                // The web-link branches for WEIXIN, WEIXIN_FAVORITE, QQ, QZONE and EMAIL all set
                // shareText as the description as well.
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                web.setDescription(shareText);
                shareAction.withMedia(web);
            } else if (share_media == SHARE_MEDIA.WEIXIN_FAVORITE) {
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                web.setDescription(shareText);
                shareAction.withMedia(web);
            } else if (share_media == SHARE_MEDIA.QQ) {
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                web.setDescription(shareText);
                shareAction.withMedia(web);
            } else if (share_media == SHARE_MEDIA.QZONE) {
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                web.setDescription(shareText);
                shareAction.withMedia(web);
            } else if (share_media == SHARE_MEDIA.SINA) {
                // SINA posts a subject, text and an optional image rather than a web card.
                shareAction.withSubject(shareSubject);
                String text = Utility.format("{0} {1}", shareSubject, shareText);
                // indexOf <= 0 treats both no match and a match at index 0 as having no link, so
                // the URL is then appended.
                if (shareText.indexOf("http:") <= 0
                        && shareUrl != null) {
                    // When shareText plus the URL exceed 140 characters, the text becomes just the
                    // start of shareText, cut so the two total 140. For example, a 150-character
                    // text with a 40-character URL keeps its first 100 characters. In that case
                    // the subject prefix is not included.
                    if (shareText.length() + shareUrl.length() > 140)//限制文本长度
                        text = shareText.substring(0, 140 - shareUrl.length());
                    text += shareUrl;
                }
                shareAction.withText(text);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    shareAction.withMedia(image);
                }
            } else if (share_media == SHARE_MEDIA.SMS) {
                // SMS carries only the subject and text separated by a space; the URL and picture
                // are not sent.
                String message = Utility.format("{0} {1}", shareSubject, shareText);
                shareAction.withText(message);
            } else if (share_media == SHARE_MEDIA.EMAIL) {
                UMWeb web = new UMWeb(shareUrl);
                if (sharePic != null) {
                    UMImage image = new UMImage(activity, sharePic);
                    web.setThumb(image);
                }
                web.setTitle(shareSubject);
                web.setDescription(shareText);
                shareAction.withMedia(web);
            }
            // Runs the share; the outcome arrives at umShareListener.
            shareAction.share();
        }
    };

    private static UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Utility.println("UMShareListener.onStart 分享开始：" + share_media.toString());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // A server log is sent only when a source type was set and the user had a ticket
            // (userId > 0); the platform's toString value is sent as the action.
            Utility.println("UMShareListener.onResult 分享成功:" + share_media);
            //提交分享记录
            if (from != null && userId > 0) {
                //分享类别，使用分享记录
                //jiuping		酒评
                //appraise		专家评分
                //cangjiu		藏酒
                //jiuxun			酒讯
                //shop			酒市
                //maijiu			买酒
                //grapeInfo    	葡萄品种资料
                //wineryInfo   	酒庄资料
                submitShareLog(share_media.toString());
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Errors and cancels are only printed; nothing is sent to the server.
            Utility.println("UMShareListener.onError 分享错误：" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Utility.println("UMShareListener.onCancel 分享取消：" + platform.toString());
        }
    };
}
