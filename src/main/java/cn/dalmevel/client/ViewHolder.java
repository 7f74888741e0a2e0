/*
 * Holds one public TextView reference and has no behaviour.
 */
package cn.dalmevel.client;

import android.widget.TextView;

//用来保存
public class ViewHolder {
    public TextView textView;

}
