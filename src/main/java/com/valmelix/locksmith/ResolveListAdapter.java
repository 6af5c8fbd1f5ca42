package com.valmelix.locksmith;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom activity chooser adapter used in the chooser dialog. It shows the preset target intents and, unless
 * told otherwise, the trusted activities resolved for the chooser intent.
 */
public final class ResolveListAdapter extends BaseAdapter {

  private static final String TAG = ResolveListAdapter.class.getSimpleName();
	
	private final Intent baseIntent;
	private final List<TargetInfo> targets;
	private final LayoutInflater inflater;
	private final Context context;
	
	/**
	 * Create an instance of this adapter.
	 * @param context The calling activity context.
	 * @param intent The intent that was used to launch the activity chooser.
	 * @param trusted A preset list of target activities to include.
	 * @param displayAll If false, the trusted activities queried for the intent are added as well.
	 */
	public ResolveListAdapter(Context context, Intent intent,
					List<Intent> trusted, boolean displayAll) {
		// The caller's intent is copied so it is never modified, and the component is cleared so
		// the copy does not point at one fixed activity; intentForPosition sets the component for
		// each chosen target.
		baseIntent = new Intent(intent);
		baseIntent.setComponent(null);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		targets = new ArrayList<TargetInfo>();
		// Trusted intents are added first, so when a queried activity duplicates one of them, the
		// trusted entry and its intent are the ones kept.
		if (trusted != null) addTargets(this.context, trusted, targets);
		if (!displayAll) {
			List<Intent> list = Util.resolveActivities(this.context, intent, false);
			addTargets(this.context, list, targets);
		}
	}

	/**
	 * Returns count of targets.
	 */
	@Override
	public int getCount() {
		return targets != null ? targets.size() : 0;
	}
	
	/**
	 * Returns the position itself.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}
	
	/**
	 * Returns the position itself.
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Fetches an existing view from caller or inflates a new one, binds the view, then returns it.
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.resolve_list_item, parent, false);
		}
		bindView(view, targets.get(position));
		return view;
	}

	/**
	 * Binds view to fields for displaying data, using target info to populate them.
	 * @param view The view to bind.
	 * @param target The target info to used for populating view fields.
	 */
	private void bindView(View view, TargetInfo target) {
		TextView text1 = view.findViewById(android.R.id.text1);
		TextView text2 = view.findViewById(android.R.id.text2);
		ImageView icon = view.findViewById(R.id.icon);
		text1.setText(target.label);
		if (target.subtitle != null) {
			text2.setVisibility(View.VISIBLE);
			text2.setText(target.subtitle);
		} else {
			text2.setVisibility(View.GONE);
		}
		// The icon is loaded on the first bind and cached on the target, so rebinding a recycled
		// view does not query the package manager again.
		if (target.icon == null) {
			target.icon = target.resolveInfo.loadIcon(context.getPackageManager());
		}
		icon.setImageDrawable(target.icon);
	}
 
	/**
	 * Add a list of intents and the associated activity information to a list of activity target items.
	 * @param context The app context to use for looking up activity info.
	 * @param intents The list of activity intents to add info for.
	 * @param list The list of activity targets to populate.
	 */
	public static void addTargets(Context context, List<Intent> intents, List<TargetInfo> list) {
		for (Intent intent : intents) {
			if (intent == null) continue;
			ActivityInfo ai = intent.resolveActivityInfo(context.getPackageManager(), 0);
			if (ai == null) {
				LogHelper.warn(TAG, "No activity found for " + intent);
				continue;
			}
			ResolveInfo ri = new ResolveInfo();
			ri.activityInfo = ai;
			// The LabeledIntent fields copied below let loadLabel and loadIcon use the label and
			// icon carried by the intent instead of the activity's own.
			if (intent instanceof LabeledIntent) {
				LabeledIntent li = (LabeledIntent) intent;
				ri.resolvePackageName = li.getSourcePackage();
				ri.labelRes = li.getLabelResource();
				ri.nonLocalizedLabel = li.getNonLocalizedLabel();
				ri.icon = li.getIconResource();
			}
			TargetInfo ti = new TargetInfo(ri, ri.loadLabel(context.getPackageManager()), null, intent);
			// Duplicates are checked with equals only (package, activity class and label), so the
			// same activity with a different label is listed twice.
			if (!list.contains(ti)) list.add(ti);
		}
	}

	/**
	 * Returns a fully formed intent for the requested position in the list.
	 * @param position The position in the activity list.
	 * @return The properly constructed intent.
	 */
	public Intent intentForPosition(int position) {
		if (targets == null) return null;
		TargetInfo target = targets.get(position);
		// A target's own intent is used when present; otherwise the component-free copy of the
		// chooser intent is used.
		Intent intent = new Intent(target.intent != null ? target.intent : baseIntent);
		// FORWARD_RESULT passes the result of the launched activity back to whoever started the
		// chooser; PREVIOUS_IS_TOP keeps the chooser from counting as the top activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		ActivityInfo ai = target.resolveInfo.activityInfo;
		// An explicit component makes the launch go to exactly the activity the user picked, not
		// whatever else matches the intent.
		intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
		return intent;
	}
 
	/**
	 * <p>TargetInfo is a POJO that contains activity info for a single resolved activity. A target is what will
	 * be displayed in the activity chooser list.</p>
	 */
	private static final class TargetInfo {
		final ResolveInfo resolveInfo;
		final CharSequence label;
		final CharSequence subtitle;
		final Intent intent;
		Drawable icon;
		TargetInfo(ResolveInfo resolveInfo, CharSequence label, CharSequence subtitle, Intent intent) {
			this.resolveInfo = resolveInfo;
			this.label = label;
			this.subtitle = subtitle;
			this.intent = intent;
		}
		
		/**
		 * Return whether this target is the same as another one.
		 * @param o The object to compare this one to.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (this == o) return true;
			// Targets without resolved activity info are never equal, even to a target with the
			// same missing fields.
			if (o instanceof TargetInfo) {
				TargetInfo t = (TargetInfo) o;
				if (t.resolveInfo == null || t.resolveInfo.activityInfo == null) return false;
				if (resolveInfo == null || resolveInfo.activityInfo == null) return false;
				ActivityInfo ta = t.resolveInfo.activityInfo;
				ActivityInfo ai = resolveInfo.activityInfo;
				if (ta.packageName.equals(ai.packageName) && t.resolveInfo.activityInfo.name.equals(resolveInfo.activityInfo.name)
								&& t.label.equals(label)) return true;
			}
			return false;
		}
		
		/**
		 * Returns the "hash code" for this object.
		 */
		@Override
		public int hashCode() {
			return super.hashCode();
		}
	}

}
