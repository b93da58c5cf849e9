package br.com.seldato.lynxly.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.adapters.CategoriesAdapter;
import br.com.seldato.lynxly.models.CategoryModel;

import java.util.List;

/**
 * Lists categories, reports the tapped one to the listener, then closes. This one extends the
 * framework DialogFragment, not the support one.
 */
public class CategorySelectDialog extends DialogFragment
        implements View.OnClickListener,
            AdapterView.OnItemClickListener {
    private static final String TAG = "CategorySelect";
    private OnCategorySelectedListener _listener;
    private View _dialogLayout;
    private CategoryModel _currentCategory;
    private List<CategoryModel> _categories;

    /**
     * Default constructor
     */
    public CategorySelectDialog() {
    }

    /**
     * Create the modal and initialize layout modifications
     *
     * @param savedInstanceState previous saved layout state
     * @return Dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Add click listeners and data
        _dialogLayout = getActivity().getLayoutInflater()
                                     .inflate(R.layout.dialog_category_select, null);

        // Tapping the title closes the dialog without reporting a selection.
        _dialogLayout.findViewById(R.id.txt_title).setOnClickListener(this);
        ((ListView) _dialogLayout.findViewById(R.id.lst_categories)).
                setOnItemClickListener(this);

        // Categories set before creation are applied here. Categories set afterwards are applied
        // by setCategories.
        if (_categories != null) {
            this.populateList();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(_dialogLayout);

        return builder.create();
    }

    /**
     * Treat click on modal action buttons
     *
     * @param v Clicked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_title:
                this.dismiss();
                break;
        }
    }

    /**
     * Action when user select any item from the list
     * @param parent AdapterView calling
     * @param view Selected item view
     * @param position Item position
     * @param id Item row id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (_listener != null) {
            // The item comes from the adapter at the tapped position, so the adapter's items must
            // be CategoryModel.
            _listener.onCategorySelected((CategoryModel) (parent.getAdapter().getItem(position)));
        }

        // Closes after every pick, even when no listener is set.
        this.dismiss();
    }

    /**
     * Create category items
     */
    private void populateList() {
        // Does nothing until both the layout and the list exist, so whichever of setCategories and
        // onCreateDialog runs last fills the list.
        if ((_dialogLayout != null) && (_categories != null)) {
            ((ListView) _dialogLayout.findViewById(R.id.lst_categories)).
                    setAdapter(new CategoriesAdapter(_categories, _currentCategory));
        }
    }

    /**
     * List of categories setter
     *
     * @param categories Category list
     */
    public void setCategories(List<CategoryModel> categories) {
        _categories = categories;

        this.populateList();
    }

    /**
     * Current category setter - highlight category
     *
     * @param currentCategory Category model object
     */
    public void setCurrentCategory(CategoryModel currentCategory) {
        // Read only when the adapter is built. Set it before setCategories or dialog creation for
        // the highlight to show.
        _currentCategory = currentCategory;
    }

    /**
     * Setter for the category selected callback
     *
     * @param listener Listener to be called when select a category
     */
    public void setListener(OnCategorySelectedListener listener) {
        _listener = listener;
    }

    /**
     * Interface for category selected callback
     *
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(CategoryModel category);
    }
}
