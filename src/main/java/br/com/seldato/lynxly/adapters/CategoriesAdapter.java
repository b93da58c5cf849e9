/*
 * Backs an AdapterView listing categories, inflating item_category_list rows on demand and reusing
 * any recycled row. Each row shows the category title with its selected icon and marks the item
 * that is the same object as the current category given at construction. getPageIcon and
 * getSelectedPageIcon return the normal and selected icon ids by position for callers that show
 * categories as pages.
 */
package br.com.seldato.lynxly.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.seldato.lynxly.Application;
import br.com.seldato.lynxly.R;
import br.com.seldato.lynxly.models.CategoryModel;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {
    private static final String TAG = "StreamingFragmentPager";
    private List<CategoryModel> _data;
	/**
	 * Matched by reference in getView, so an equal but distinct object is never marked.
	 */
	private CategoryModel _currentCategory;

    public CategoriesAdapter(List<CategoryModel> data, CategoryModel category) {
        _data = data;
        _currentCategory = category;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public CategoryModel getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The category's own id is used as the row id, not its position.
        return _data.get(position).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup container) {
        View itemView = view;
        // Inflates only when no recycled view is passed in.
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater) Application.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.item_category_list, null);
        }
	    //Mark the current category as selected
	    final CategoryModel cat = getItem(position);
	    // Both indicators are set in each branch because a recycled row keeps its old visibility.
	    if(cat == _currentCategory) {
		    itemView.findViewById(R.id.img_selected_on).setVisibility(View.VISIBLE);
		    itemView.findViewById(R.id.img_selected_off).setVisibility(View.GONE);
	    }else {
		    itemView.findViewById(R.id.img_selected_on).setVisibility(View.GONE);
		    itemView.findViewById(R.id.img_selected_off).setVisibility(View.VISIBLE);
	    }

        ((TextView) itemView.findViewById(R.id.txt_title)).setText(cat.getTitle());
        ((TextView) itemView.findViewById(R.id.txt_title)).setCompoundDrawablesWithIntrinsicBounds(
                        cat.getSelectedIconId(), 0, 0, 0);

        return itemView;
    }

    public int getPageIcon(int position) {
        return _data.get(position).getNormalIconId();
    }

    public int getSelectedPageIcon(int position) {
        return _data.get(position).getSelectedIconId();
    }
}
