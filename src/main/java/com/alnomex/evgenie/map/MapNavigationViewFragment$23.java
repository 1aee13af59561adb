/*
 * Starts a fresh route build for the current date. The date is also stored as the fragment's
 * selectedDate. A previous build that is still running is cancelled, and the new task is kept in
 * optimalRouteTask. visible is read by the task's onPreExecute.
 */
package com.alnomex.evgenie.map;

import android.os.AsyncTask;

import java.util.Date;

final class MapNavigationViewFragment$23
    implements Runnable
{

    final MapNavigationViewFragment fragment;
    final boolean visible;

    MapNavigationViewFragment$23(MapNavigationViewFragment mapnavigationviewfragment, boolean flag)
    {
        fragment = mapnavigationviewfragment;
        visible = flag;
    }

    @Override
    public final void run()
    {
        try
        {
            AsyncTask asynctask = new MapNavigationViewFragment$23$1(this);
            Date adate[] = new Date[1];
            Date date = MapNavigationViewFragment.currentDate();
            adate[0] = date;
            fragment.selectedDate = date;
            // Only a RUNNING task is cancelled; a PENDING or FINISHED one is left alone.
            // cancel(true) sends that task to onCancelled instead of onPostExecute, so its stale
            // results never reach the views.
            if (fragment.optimalRouteTask != null && fragment.optimalRouteTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                fragment.optimalRouteTask.cancel(true);
            }
            asynctask.execute(adate);
            // Stored after execute, so the next run can find and cancel this task.
            fragment.optimalRouteTask = asynctask;
            return;
        }
        catch (Exception exception)
        {
            fragment.log.error(exception.getMessage(), exception);
        }
    }
}
