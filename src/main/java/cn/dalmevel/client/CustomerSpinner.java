/*
 * A Spinner with both standard constructors, so it can be built in code or inflated from XML, plus
 * a setter that replaces its held string list.
 */
package cn.dalmevel.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.util.ArrayList;

public class CustomerSpinner extends Spinner {

    private ArrayList<String> m_List = new ArrayList<String>();

    public CustomerSpinner(Context context) {
        super(context);
    }

    public CustomerSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setList(ArrayList<String> list) {
        m_List = list;
    }
}
