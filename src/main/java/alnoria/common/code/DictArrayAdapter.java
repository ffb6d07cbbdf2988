/*
 * Renders the rows of the dictionary list for the activity's current type. Each entry is pulled
 * from BisObject by position rather than from the values array passed to the superclass. The row
 * count also comes from BisObject. When the list fragment is in edit mode, each row shows a delete
 * icon; its listener removes the entry from history or favorites and asks the activity to refresh.
 */
package alnoria.common.code;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import en.sk.alnoria.R;

public class DictArrayAdapter extends ArrayAdapter{
	private final Context context;

	public DictActivity mDictActivity;
	public BisObject mBisObject;
	
	public DictArrayAdapter(Context context, String[] values, BisObject bisObject, DictActivity dictActivity) {
		super(context, Const.GetResource(R.attr.actionBarStyle), values);
		this.context = context;
		mBisObject = bisObject;
		mDictActivity = dictActivity;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call, without reusing convertView. The row is returned
		// unfilled if the data or activity is missing, or if no entry exists at that position.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(Const.GetResource(R.attr.actionBarStyle), parent, false);
		TextView textView1 = (TextView) rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_fixed_height_major));
		TextView textView2 = (TextView) rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_fixed_height_minor));
		
		ImageView imageView = (ImageView) rowView.findViewById(Const.GetResource(R.dimen.abc_control_padding_material));
		ImageView imgDelete = (ImageView) rowView.findViewById(Const.GetResource(R.dimen.abc_dialog_corner_radius_material));
		
		if (mBisObject == null || mDictActivity == null) return rowView;
		
		WordInfo wi = mBisObject.getItemFromID(position, mDictActivity.mDictType);
		
		if (wi == null) return rowView;
		
		textView1.setText(wi.getWord());
		
		
		
		imageView.setImageResource(mBisObject.getItemIconResource(wi,mDictActivity.mDictType));

		String sPhonetic = wi.sPhonetic;
		// Phonetics are shown only for types 0 and 1; for other types the second line is hidden.
		if (mDictActivity.mDictType != 0 && mDictActivity.mDictType != 1) sPhonetic = "";
		if (sPhonetic.length() > 0){
			textView2.setText(sPhonetic);
			textView2.setVisibility(View.VISIBLE);
		}
		else textView2.setVisibility(View.GONE);
		
		if (mDictActivity.mListFragment != null)
		{
			if (mDictActivity.mListFragment.mbEditMode){
				imageView.setVisibility(View.GONE);
				imgDelete.setVisibility(View.VISIBLE);
				DeleteItemClickListener del = new DeleteItemClickListener();
				del.mWordInfo = wi;
				imgDelete.setOnClickListener(del);
			}
			else{
				imageView.setVisibility(View.VISIBLE);
				imgDelete.setVisibility(View.GONE);
			}

		}
		
		return rowView;
	}
	
	@Override
	public int getCount(){
		// The count comes from BisObject for the activity's type, so the length of the values
		// array is not used.
		return mBisObject.GetItemCount(mDictActivity.mDictType);
	}
	
	/**
	 * What is deleted depends on the activity's type: type 2 removes from history, type 3 from
	 * favorites, and other types only trigger a refresh.
	 */
	class DeleteItemClickListener implements View.OnClickListener
	{
	    public WordInfo mWordInfo = null;
	    public void onClick(View v) {
	    	if (mWordInfo != null){
	    		if (mDictActivity.mDictType == 2)
	    			mBisObject.mHisHelper.RemoveHistory(mWordInfo.getWord(), mWordInfo.iDictType);
	    		
	    		if (mDictActivity.mDictType == 3)
	    			mBisObject.mHisHelper.RemoveFavorite(mWordInfo.getWord(), mWordInfo.iDictType);
	    		
	    		mDictActivity.RefreshFavoriteStatus();
	    		
	    	}
	    	
	    	
	    }
	}

}
