/*
 * Base for fragments that offers the same helpers as BaseActivity: onCreateView delegates to the
 * subclass's mainCode and falls back to Fragment's default view if it throws. onResume and onPause
 * report page start and end to MobclickAgent under the subclass's simple class name. The progress
 * and toast helpers act through the host activity.
 */
package com.valvarel.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valvarel.model.User;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.ResponseHandler;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment implements ResponseHandler.UiCallback {

	private Dialog mLoadingDialog;
	/**
	 * Captured in onAttach and never cleared here; the helpers below use getActivity() instead.
	 */
	protected Activity mActivity;

	public void dismissProgress() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
	/**
	 * Casts the host to AppCompatActivity, so a fragment hosted by any other activity type throws
	 * ClassCastException here.
	 */
	protected ActionBar getSupportActionBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        return activity.getSupportActionBar();
    }

	/**
	 * Same rule as BaseActivity.getCurrentUser: a missing user or an id of 0 or less gives null.
	 */
	protected User getUser() {
		User user = SharedPrefs.getUser(getActivity());
		if (user != null && user.getId() > 0) {
			return user;
		} else {
			return null;
		}
	}

	protected void go(Intent intent) {
		startActivity(intent);
	}

	protected void go(Class<?> clazz) {
		startActivity(new Intent(getActivity(), clazz));
	}

	protected abstract View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An exception from mainCode is printed and replaced by super's result, which is a null
		// view for a plain Fragment.
		try {
			return mainCode(inflater, container, savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	public void showProgress(int resid) {
		showProgress(resid, true);
	}

	/**
	 * Creates a new dialog only when none is showing, so overlapping requests share the first
	 * dialog and its text.
	 */
	protected void showProgress(int resid, boolean flag) {
		if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
			mLoadingDialog = ViewUtils.createLoadingDialog(resid, getActivity(), flag);
			mLoadingDialog.show();
		}
	}

	protected void showTips(int resid) {
		Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT).show();
	}

	protected void showTips(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}

	protected void showTips(String text, int duration) {
		Toast.makeText(getActivity(), text, duration).show();
	}
}
