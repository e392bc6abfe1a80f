/*
 * 替身：代替外部库 wendu.dsbridge 的 OnReturnValue（仓库里拿不到该库）。
 * 页面的 JS 处理函数通过桥返回结果后，在主线程回调 onValue。
 */
package wendu.dsbridge;

public interface OnReturnValue<T> {

    //页面处理函数的返回值（org.json 解析后的值，页面没返回时为 null）
    void onValue(T retValue);
}
