package cn.dalmevel.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.List;

/**
 * The question grid of a class paper: as TopicAdapter2, and each cell has a report control that
 * sends the question's id to the handler as message 316.
 */
public class TopicAdapter extends TopicAdapter2 {
    private Handler m_Handler;

    public TopicAdapter(Context context, List<PaperItem> topics, Handler handler) {
        super(context, topics);
        this.m_Handler = handler;
    }

    @Override
    protected void bindReport(TextView report, final PaperItem item) {
        report.setVisibility(View.VISIBLE);
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = m_Handler.obtainMessage(316, item.info.id);
                m_Handler.sendMessage(msg);
            }
        });
    }
}
