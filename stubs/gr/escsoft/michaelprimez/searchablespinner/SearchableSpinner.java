// Stand-in for SearchableSpinner (gr.escsoft.michaelprimez.searchablespinner), which is not served
// here. Shows the adapter's view of the selected item (ISpinnerSelectedView); a tap opens a dialog
// with a search box over the adapter's list, typed text runs the adapter's Filter, and picking a
// row selects it and closes the dialog.
package gr.escsoft.michaelprimez.searchablespinner;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import gr.escsoft.michaelprimez.searchablespinner.interfaces.ISpinnerSelectedView;

public class SearchableSpinner extends FrameLayout {
    private ListAdapter adapter;
    private int selectedPosition = -1;
    private AlertDialog listDialog;

    public SearchableSpinner(Context context) {
        this(context, null);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setOnClickListener(v -> openList());
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    /** A new adapter starts with nothing selected. */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        selectedPosition = -1;
        showSelection();
    }

    /** A negative position clears the selection. */
    public void setSelectedItem(int position) {
        selectedPosition = position < 0 ? -1 : position;
        showSelection();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public Object getSelectedItem() {
        return adapter == null || selectedPosition < 0 ? null : adapter.getItem(selectedPosition);
    }

    public boolean isListShown() {
        return listDialog != null && listDialog.isShowing();
    }

    private void showSelection() {
        removeAllViews();
        if (!(adapter instanceof ISpinnerSelectedView)) return;
        ISpinnerSelectedView views = (ISpinnerSelectedView) adapter;
        addView(selectedPosition < 0 ? views.getNoSelectionView() : views.getSelectedView(selectedPosition));
    }

    /** Opens the searchable list of the adapter's items. */
    public void openList() {
        if (adapter == null || isListShown()) return;
        Context context = getContext();
        EditText search = new EditText(context);
        search.setHint(android.R.string.search_go);
        search.setSingleLine(true);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { filter(s.toString()); }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            // No item-selected listener is told of the pick here, unlike the library's spinner,
            // which reports it to its OnItemSelectedListener.
            setSelectedItem(position);
            listDialog.dismiss();
        });
        listDialog = new AlertDialog.Builder(context).setView(content).create();
        // Closing the list drops the typed text, so the next opening shows every item.
        listDialog.setOnDismissListener(d -> filter(""));
        listDialog.show();
    }

    private void filter(String text) {
        if (adapter instanceof Filterable) ((Filterable) adapter).getFilter().filter(text);
    }
}
