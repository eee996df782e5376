/*
 * Builds a section page's HTML by taking the section template and replacing its "{jsonStr}"
 * placeholder with category JSON. Which JSON is used depends on two string flags in
 * template.sectionSetting, fetchData and ignoreCategory, and on whether a category id is given.
 * With fetchData "false" the JSON comes from the model's skeleton array; with "true" it comes from
 * the model's loaded array, and falls back to the skeleton when that array is empty. A device-id
 * script built from a string resource is then inserted before "</head>".
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.model.ModelFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class SectionHTMLJSONMerger extends BaseManager {

	private static final String TAG = SectionHTMLJSONMerger.class
			.getSimpleName();

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String SKELETON = "skeleton";

	/**
	 * Held weakly so the merger does not keep the activity alive; mActivity.get() is used without
	 * a null check, so the activity must still exist during a call.
	 */
	private WeakReference<Activity> mActivity;
	private ArrayList<String> paths;

	public SectionHTMLJSONMerger(Activity activity) {
		mActivity = new WeakReference<>(activity);
		paths = new ArrayList<>();
	}

	/**
	 * mCategoriesJsonID may be null or empty; a non-empty id must parse as an int in the branches
	 * that look it up. Returns "" when the template lacks the setting, when no branch matches, or
	 * when a JSON error is caught.
	 */
	public String createAndMergeSectionPage(String mCategoriesJsonID) {
		String jsonData = "";
		Template template = TemplateManager.getInstance(mActivity.get())
				.getSectionTemplate();
		String sectionData = "";

		try {
			// Without a sectionSetting or fetchData the method returns "" before the head script
			// is added.
			if (template.sectionSetting == null
					|| TextUtils.isEmpty(template.sectionSetting.fetchData)) {
				return sectionData;
			}
			// Flags are compared case-insensitively; a fetchData other than "true" or "false"
			// matches no branch, so sectionData stays "" and the final replace changes nothing.
			if (template.sectionSetting.fetchData
					.equalsIgnoreCase(FALSE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(FALSE)
					&& TextUtils.isEmpty(mCategoriesJsonID)) {

				jsonData = ModelFactory.getModelInstance().getJSONSkeletonArray()
						.toString();
				sectionData = template.data.replace("{jsonStr}", jsonData);

			} else if (template.sectionSetting.fetchData.equalsIgnoreCase(FALSE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(FALSE)
					&& !TextUtils.isEmpty(mCategoriesJsonID)) {


				boolean shouldIterateSubCat = false;

				// Finds the category in the skeleton without searching sub-categories and injects
				// only its "subcats" array, e.g. id "12" injects the subcats of category 12. A
				// category without "subcats" throws JSONException, caught below, and the result
				// stays "".
				JSONObject categoryObject = FileSystemJsonManager
						.getInstance(mActivity.get()).getJsonDataForMerging(
								ModelFactory.getModelInstance().getJSONSkeletonArray(),
								Integer.parseInt(mCategoriesJsonID),
								shouldIterateSubCat);

				if (categoryObject != null) {

					jsonData = categoryObject.getJSONArray("subcats").toString();
					sectionData = template.data.replace("{jsonStr}",
							jsonData);
				}

			} else if (template.sectionSetting.fetchData
					.equalsIgnoreCase(FALSE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(TRUE)) {

				// With ignoreCategory "true" the whole skeleton array is injected, with or without
				// an id.
				jsonData = ModelFactory.getModelInstance()
						.getJSONSkeletonArray().toString();
				sectionData = template.data.replace("{jsonStr}", jsonData);

			} else if (template.sectionSetting.fetchData
					.equalsIgnoreCase(FALSE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(TRUE)) {

				jsonData = FileSystemJsonManager.getInstance(mActivity.get())
						.getJSONSkeletonArray().toString();
				sectionData = template.data.replace("{jsonStr}", jsonData);

			} else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(FALSE)
					&& TextUtils.isEmpty(mCategoriesJsonID)) {

				// No id: the whole loaded array is injected.
				jsonData = ModelFactory.getModelInstance().getJsonArray().toString();
				sectionData = template.data.replace("{jsonStr}", jsonData);

			} else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(FALSE)
					&& !TextUtils.isEmpty(mCategoriesJsonID)) {

				boolean shouldIterateSubCat = false;
				JSONObject categoryObject = null;
				// With an id, the whole category object is injected, not only its subcats as in
				// the skeleton branch above.
				JSONArray formModel = ModelFactory.getModelInstance().getJsonArray();

				if (formModel != null && formModel.length() > 0) {

					categoryObject = FileSystemJsonManager.getInstance(mActivity.get())
							.getJsonDataForMerging(formModel,
									Integer.parseInt(mCategoriesJsonID),
									shouldIterateSubCat);

					// When the loaded array lacks the category, sectionData stays "".
					if (categoryObject != null) {
						jsonData = categoryObject.toString();

						sectionData = template.data
								.replace("{jsonStr}", jsonData);
					}
				} else {
					// No loaded data: fall back to the category's skeleton json
					String catJson = FileSystemJsonManager
							.getInstance(mActivity.get())
							.getCategoryJSONByCatID(
									ModelFactory.getModelInstance().getJSONSkeletonArray(),
									mCategoriesJsonID).toString();

					sectionData = template.data.replace("{jsonStr}",
							catJson);

				}

			} else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(TRUE)
					&& TextUtils.isEmpty(mCategoriesJsonID)) {

				// With ignoreCategory "true" the whole loaded array is injected; this branch and
				// the next give the same result whether or not an id is given.
				jsonData = ModelFactory.getModelInstance().getJsonArray().toString();

				sectionData = template.data.replace("{jsonStr}", jsonData);
			} else if (template.sectionSetting.fetchData.equalsIgnoreCase(TRUE)
					&& template.sectionSetting.ignoreCategory
							.equalsIgnoreCase(TRUE)
					&& !TextUtils.isEmpty(mCategoriesJsonID)) {

				jsonData = ModelFactory.getModelInstance().getJsonArray().toString();
				sectionData = template.data.replace("{jsonStr}", jsonData);

			}

			// String.replace inserts the device-id script before every "</head>" occurrence; an
			// empty sectionData is returned unchanged.
			sectionData = sectionData.replace(
					"</head>",
					mActivity.get()
							.getString(R.string.fetch_deviceId_script,
									GarlalixCruzActivity.uniqueId) + " </head>");

		} catch (JSONException e) {
			// The stack trace is printed and the method returns whatever sectionData held when the
			// error happened.
			e.printStackTrace();
		}
		return sectionData;

	}
}
