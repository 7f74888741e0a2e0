/*
 * Shows error-question statistics: three totals read from the local database through DBTool when
 * the screen is created, then one row per category fetched from the server. onCreate fills the
 * totals, shows the loading dialog and posts the request. m_ClassHandler parses the category list
 * and, for each entry, inflates a linestat row showing its title and a count looked up locally by
 * the category's id. The list of categories comes from the server, while every count shown comes
 * from local data.
 */
package cn.dalmevel.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalmevel.client.db.DBTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatActivity extends AppCompatActivity {
//所有题目总数
    TextView m_AllTextView;
    //今天
    TextView m_TodayTextView;
    //周
    TextView m_WeekTextView;
    //布局
    LinearLayout m_LineRay;
    //加载进度
    public LoadingDialog progressUtil=null;
    //布局加载工具
    LayoutInflater inflater;
    //返回
    Button m_BackButton;

    /**
     * The totals are set synchronously before the request is posted, so they do not depend on the
     * server reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);

        inflater = getLayoutInflater();

        m_LineRay = (LinearLayout)findViewById(R.id.linelay);

        //所有题目总数
        m_AllTextView = (TextView)findViewById(R.id.alltitlelabel);
        m_AllTextView.setText(String.valueOf(DBTool.FindSubjectAll()));

        //今天的题目总数
        m_TodayTextView = (TextView)findViewById(R.id.todaylabel);
        m_TodayTextView.setText(String.valueOf(DBTool.FindSubjectAllToday()));

        //周的题目总数
        m_WeekTextView = (TextView)findViewById(R.id.weeklabel);
        m_WeekTextView.setText(String.valueOf(DBTool.FindSubjectAllWeek()));

        progressUtil = new LoadingDialog(this);
        // This dialog is dismissed in m_ClassHandler, and only for a 200 result.
        progressUtil.show("载入中");

        m_BackButton = (Button)findViewById(R.id.backbutton);
        m_BackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatActivity.this.finish();
            }
        });


        JSONObject m_JsonObj = new JSONObject();
        try {
            m_JsonObj.put("userid", MainView.m_SelfID);
            m_JsonObj.put("sendid", MainView.m_ChildrenID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body carries the user and child ids; m_ClassHandler handles the reply on the
        // activity's thread.
        AppUtils.postJson("/interface/getclassify", m_JsonObj.toString(),m_ClassHandler);

    }

    //分类数据
    private Handler m_ClassHandler = new Handler(){
        // A server error, a missing data array or an unparsable body adds no rows; the catch only
        // prints the exception.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //请求成功
            if (200 == msg.what)
            {
                //取消对话框
                progressUtil.dismiss();

                String m_ResultString = (String)msg.obj;
                if(m_ResultString!=null)
                {
                    try {
                        JSONObject m_JsonObject = new JSONObject(m_ResultString);
                        String str_error = m_JsonObject.getString("error");
                        //服务器未返回错误时才显示数据
                        if(!str_error.equals("true"))
                        {
                            JSONArray m_JSONArray = m_JsonObject.getJSONArray("data");

                            // Rows are appended in server order. If an entry lacks any of the five
                            // keys read below, the exception ends the loop, and rows already added
                            // stay on screen.
                            for(int i=0;i<m_JSONArray.length();i++)
                            {
                                JSONObject m_ClassJson = m_JSONArray.getJSONObject(i);

                                ClassType m_ClassType = new ClassType();
                                m_ClassType.m_id = m_ClassJson.getString("id");
                                m_ClassType.m_Name = m_ClassJson.getString("title");
                                m_ClassType.m_ClassName = m_ClassJson.getString("course");
                                m_ClassType.m_ImageName = m_ClassJson.getString("image");
                                m_ClassType.m_Childrenid = m_ClassJson.getString("childrenid");

                                View lineView = inflater.inflate(R.layout.linestat,null);

                                TextView m_Name = (TextView)lineView.findViewById(R.id.typename);
                                m_Name.setText(m_ClassType.m_Name);

                                TextView m_Count = (TextView)lineView.findViewById(R.id.typecount);
                                // The count comes from the local database by category id, not from
                                // the response.
                                m_Count.setText(String.valueOf(DBTool.FindSubjectClass(m_ClassType.m_id)));

                                m_LineRay.addView(lineView);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        }
    };
}
