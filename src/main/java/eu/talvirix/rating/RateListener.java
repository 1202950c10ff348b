package eu.talvirix.rating;

/**
 * Listen to the button pressed event.
 * RateListener can be set to run a callback when dialog event happens.
 */
public interface RateListener {

    /**
     * Called when a rate dialog's button is clicked.
     *
     * @param which - the clicked button, as passed to {@link android.content.DialogInterface.OnClickListener}
     */
    void onButtonClicked(int which);

}
