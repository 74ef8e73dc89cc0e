// Stand-in for SearchableSpinner's ISpinnerSelectedView (gr.escsoft.michaelprimez.searchablespinner
// .interfaces), which is not served here. The spinner's adapter supplies the view shown in the
// spinner for the picked position, and the one shown while nothing is picked.
package gr.escsoft.michaelprimez.searchablespinner.interfaces;

import android.view.View;

public interface ISpinnerSelectedView {
    View getSelectedView(int position);

    View getNoSelectionView();
}
