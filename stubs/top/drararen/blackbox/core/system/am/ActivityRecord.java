/*
 * Stand-in for the engine's record of a guest activity: the fields that the launcher reads.
 */
package top.drararen.blackbox.core.system.am;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import top.drararen.blackbox.core.system.ProcessRecord;

public class ActivityRecord {
    public ActivityInfo info;
    public ComponentName component;
    public ProcessRecord processRecord;
    public int userId;
}
