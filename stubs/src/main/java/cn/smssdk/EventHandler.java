// Stand-in for Mob's cn.smssdk.EventHandler (SMSSDK 2.x), the receiver of SMSSDK's answers; see
// SMSSDK.
package cn.smssdk;

public abstract class EventHandler {

    public abstract void afterEvent(int event, int result, Object data);
}
