// Stands in for the Android support library v4 (Fragment) as this app calls it.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/** A framework fragment whose callbacks are handed on to the support library's letter names. */
public class Fragment extends android.app.Fragment {
	private LoaderManager loaders;

	public Fragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		a(activity);
	}

	/** onAttach */
	public void a(Activity activity) {
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		a(b);
	}

	/** onCreate */
	public void a(Bundle b) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		return a(inflater, container, b);
	}

	/** onCreateView */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle b) {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		c(b);
	}

	/** onActivityCreated */
	public void c(Bundle b) {
	}

	@Override
	public void onStart() {
		super.onStart();
		e();
	}

	/** onStart */
	public void e() {
	}

	@Override
	public void onResume() {
		super.onResume();
		t();
	}

	/** onResume */
	public void t() {
	}

	@Override
	public void onPause() {
		super.onPause();
		u();
	}

	/** onPause */
	public void u() {
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		d(b);
	}

	/** onSaveInstanceState */
	public void d(Bundle b) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		g();
	}

	/** onDestroyView */
	public void g() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		v();
	}

	/** onDestroy */
	public void v() {
	}

	@Override
	public void onDetach() {
		super.onDetach();
		d();
	}

	/** onDetach */
	public void d() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		a(requestCode, resultCode, data);
	}

	/** onActivityResult */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return a(item);
	}

	/** onContextItemSelected */
	public boolean a(MenuItem item) {
		return false;
	}

	/** getActivity */
	public FragmentActivity i() {
		return (FragmentActivity) getActivity();
	}

	/** getArguments (null when none were set) */
	public Bundle h() {
		return getArguments();
	}

	/** getResources */
	public Resources j() {
		return getResources();
	}

	/** getString */
	public String a(int id) {
		return getString(id);
	}

	/** getLayoutInflater(Bundle); the state is not needed */
	public LayoutInflater b(Bundle b) {
		return getLayoutInflater();
	}

	public LayoutInflater getLayoutInflater(Bundle b) {
		return getLayoutInflater();
	}

	/** startActivity */
	public void a(Intent intent) {
		startActivity(intent);
	}

	/** startActivityForResult; the result comes back to this fragment */
	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/** getLoaderManager: one per fragment */
	public LoaderManager r() {
		android.app.LoaderManager m = getLoaderManager();
		if (loaders == null || loaders.fw != m) loaders = new LoaderManager(m);
		return loaders;
	}

	/** The parent fragment when nested, else the host activity. */
	public Object m() {
		return getParentFragment() != null ? getParentFragment() : getActivity();
	}
}
