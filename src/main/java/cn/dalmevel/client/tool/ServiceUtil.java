/*
 * Reports whether a service is running by scanning the system's running-service list for an entry
 * whose component class name equals the given name.
 */
package cn.dalmevel.client.tool;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtil
{
    /**
     * 判断服务是否在运行
     *
     * @param context
     * @param className
     */
    public static boolean checkServiceIsRun(Context context, String className)
    {
        boolean isWork = false;
        ActivityManager myManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes any cap on the list size; on newer Android versions this call
        // returns only the caller's own services.
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : runningService)
        {
            if (className.equals(info.service.getClassName()))
            {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

}
