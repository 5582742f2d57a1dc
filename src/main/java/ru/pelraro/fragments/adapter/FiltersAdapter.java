/*
 * Lists mail filters sorted by Filter.UserComparator. Each row shows the first sender condition
 * with a count of the others, and the destination folder with an optional mark-as-read note. Rows
 * are recycled through a FilterViewHolder kept in the view tag. Each row's info view and edit and
 * delete buttons carry the row's Filter as their tag for the click listeners. The listeners must
 * be set before rows are first inflated, because they are attached only to new row views.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;

public class FiltersAdapter extends BaseAdapter {
	private List<Filter> filters = new ArrayList<Filter>();
	private final LayoutInflater inflater;
	private OnClickListener onEditClick;
	private OnClickListener onDeleteClick;
	private OnClickListener onItemClick;
	private final Context context;

	public FiltersAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Sorts the caller's list in place and keeps a reference to it, so the caller sees the new
	 * order, and later edits to that list show here after the next notify.
	 */
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
		Collections.sort(filters, new Filter.UserComparator());
		notifyDataSetChanged();

	}

	public void setDeleteListener(OnClickListener onDeleteClick) {
		this.onDeleteClick = onDeleteClick;
	}


	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setEditListener(OnClickListener onEditClick) {
		this.onEditClick = onEditClick;
	}

	public void setItemClickListener(OnClickListener onItemClick) {
		this.onItemClick = onItemClick;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row takes the item, edit and delete listeners current at inflation, and a recycled
		// row keeps the ones it got then.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.filters_settings_list_item, null);
			FilterViewHolder holder = createHolder(convertView);
			convertView.setTag(holder);
			convertView.setOnClickListener(onItemClick);
		}
		FilterViewHolder viewHolder = (FilterViewHolder) convertView.getTag();
		// The action text is "move to", the folder name and, for read filters, a comma and the
		// mark-as-read string.
		viewHolder.nameView.setText(describeFrom(position));
		viewHolder.actionView.setText(context.getString(R.string.move_to) + " " + filters.get(position).getDestFolderName(parent.getContext())
				+ (filters.get(position).isRead() ? ", " + context.getString(R.string.mark_as_read) : ""));
		Filter filter = filters.get(position);
		// Tags are reset on every call so that a recycled row's views point at the filter now
		// shown.
		convertView.findViewById(R.id.filter_info).setTag(filter);
		viewHolder.editButton.setTag(filter);
		viewHolder.deleteButton.setTag(filter);
		return convertView;
	}

	/**
	 * Only the first condition is used. With three senders, the result is the first value, then ",
	 * +2 " and the filters_mass_from string; with no conditions, the result is "".
	 */
	private String describeFrom(int position) {
		String from = "";
		for (FilterCondition filterCondition : filters.get(position).getFrom()) {
			from = filterCondition.getValue();
			if (filters.get(position).getFrom().size() > 1) {
				from += ", +" + (filters.get(position).getFrom().size() - 1) + " " + context.getString(R.string.filters_mass_from);
			}
			break;
		}
		return from;
	}

	private FilterViewHolder createHolder(View v) {
		FilterViewHolder holder = new FilterViewHolder();
		holder.nameView = (TextView) v.findViewById(R.id.filter);
		holder.actionView = (TextView) v.findViewById(R.id.action);
		holder.editButton = v.findViewById(R.id.edit);
		holder.editButton.setOnClickListener(onEditClick);
		holder.deleteButton = v.findViewById(R.id.delete);
		holder.deleteButton.setOnClickListener(onDeleteClick);
		return holder;
	}

	private static class FilterViewHolder {
		TextView nameView;
		TextView actionView;
		View editButton;
		View deleteButton;
	}

}
