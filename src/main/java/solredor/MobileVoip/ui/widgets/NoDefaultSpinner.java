package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that starts with nothing selected: until the user picks an item it shows its prompt,
 * getSelectedItem() returns null and the item-selected listener is not called. This is done with
 * a leading placeholder row; the listener sees the positions of the adapter that was set.
 */
public class NoDefaultSpinner extends AppCompatSpinner {

	public NoDefaultSpinner(Context context) {
		super(context);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter == null ? null : new NoDefaultAdapter(adapter));
	}

	@Override
	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		if (listener == null) {
			super.setOnItemSelectedListener(null);
			return;
		}
		super.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The placeholder row counts as no selection
				if (position <= 0) {
					listener.onNothingSelected(parent);
				} else {
					listener.onItemSelected(parent, view, position - 1, id);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(parent);
			}
		});
	}

	/**
	 * Puts a placeholder row before the rows of the wrapped adapter. Closed, the placeholder shows
	 * the prompt; in the drop-down it takes no room and cannot be chosen.
	 */
	private class NoDefaultAdapter extends BaseAdapter {

		private final SpinnerAdapter mAdapter;

		NoDefaultAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? null : mAdapter.getItem(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position == 0 ? -1 : mAdapter.getItemId(position - 1);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? IGNORE_ITEM_VIEW_TYPE : mAdapter.getItemViewType(position - 1);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position != 0) {
				return mAdapter.getView(position - 1, convertView, parent);
			}
			// The first row of the wrapped adapter gives the look; its text becomes the prompt.
			View view;
			if (mAdapter.getCount() > 0) {
				view = mAdapter.getView(0, null, parent);
			} else {
				view = new TextView(getContext());
			}
			if (view instanceof TextView) {
				((TextView) view).setText(getPrompt());
			}
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (position != 0) {
				return mAdapter.getDropDownView(position - 1, convertView, parent);
			}
			View view = new View(getContext());
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
			return view;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
