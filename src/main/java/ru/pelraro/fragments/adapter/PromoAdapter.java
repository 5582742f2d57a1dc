/*
 * Lists banners from a list held by reference. It inflates adman_all_apps_item only when no view
 * is recycled, then sets the banner's title and description on the row.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.adman.entities.Banner;

/**
 * The apps of a promo section, one row each with title and description.
 */
public class PromoAdapter extends BaseAdapter {

	private final List<Banner> banners;
	/**
	 * Made once from the context and reused for every row.
	 */
	private final LayoutInflater inflater;

	public PromoAdapter(List<Banner> banners, Context context) {
		this.banners = banners;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Typed access for callers; getItem returns the same object.
	 */
	public Banner getBanner(int position) {
		return banners.get(position);
	}

	@Override
	public int getCount() {
		return banners.size();
	}

	@Override
	public Object getItem(int position) {
		return getBanner(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.adman_all_apps_item, parent, false);
		Banner banner = getBanner(position);
		((TextView) view.findViewById(R.id.title)).setText(banner.getTitle());
		((TextView) view.findViewById(R.id.description)).setText(banner.getDescription());
		return view;
	}
}
