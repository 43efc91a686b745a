/*
 * Callbacks a timer list row uses to request deletion or toggling, by row index.
 */
package it.infofactory.arblu.ecodry.activities.fragments.timer;

public interface ITimerActions {

    public void delete(int position);

    public void toggleState(int position);

}
