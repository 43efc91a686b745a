/*
 * Callback that delivers a start delay, in minutes, chosen in the delay sheet.
 */
package it.infofactory.arblu.ecodry.activities.fragments.deviceControl;

public interface ISetDelayAction {

    public void setDelay(int delayInMinutes);
}
