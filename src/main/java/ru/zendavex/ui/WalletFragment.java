/*
 * Hosts the wallet layout and hands all page logic to WalletHelper. The mode, service name, init
 * params and page id are kept in fields, so setters called before onCreateView take effect when
 * the helper is built; after that they are also forwarded to the helper. On a configuration change
 * the layout is inflated again and the existing helper is pointed at it. onResume refreshes the
 * helper's UI.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.WalletHelper;

public class WalletFragment extends BaseFragment {
	private static final String TAG = "WalletFragment";
	public WalletHelper walletHelper;
	private int walletMode = 0;
	private String serviceName;
	private ArrayList<NameValuePair> initParams;
	/**
	 * The page shown until switchWalletPage is called.
	 */
	private int currentPageId = R.id.wallet_page_select_payment_method;
	
	public WalletFragment() {
		super.isRootFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		LPApplication.sendGoogleAnalyticsScreenView("wallet_screen");

		root = inflater.inflate(R.layout.fragment_wallet, null);
		User me = LPApplication.getInstance().getAccountService().getUser();
		walletHelper = new WalletHelper(getActivity(), root, me, null);
		// The mode is set before the page is switched, matching the order used in
		// onConfigurationChanged.
		walletHelper.setWalletMode(walletMode, serviceName, initParams);
		walletHelper.switchWalletPage(currentPageId);
		return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Replaces the fragment view's children with a fresh layout; this assumes getView() is a
		// ViewGroup and clears its padding.
		root = getActivity().getLayoutInflater().inflate(R.layout.fragment_wallet, null);
		ViewGroup parent = (ViewGroup) getView();
		parent.removeAllViews();
		parent.addView(root);
		parent.setPadding(0, 0, 0, 0);
		
		if (walletHelper == null) {
			walletHelper = new WalletHelper(getActivity(), root, LPApplication.getInstance().getAccountService().getUser(), null);
			walletHelper.setWalletMode(walletMode, serviceName, initParams);
			walletHelper.switchWalletPage(currentPageId);
		} else {
			// An existing helper keeps its own currentPageId, so a page changed inside the helper
			// survives the new layout.
			walletHelper.root = root;
			walletHelper.switchWalletPage(walletHelper.currentPageId);
		}
	}

	public void setWalletMode(int mode, String serviceName, ArrayList<NameValuePair> initParams) {
		this.walletMode = mode;
		this.serviceName = serviceName;
		this.initParams = initParams;
		// Before onCreateView there is no helper; the stored values are applied when it is
		// created.
		if(walletHelper != null){
			walletHelper.setWalletMode(mode, serviceName, initParams);
		}
	}
	
	public void switchWalletPage(int pageId) {
		this.currentPageId = pageId;
		if(walletHelper != null){
			walletHelper.switchWalletPage(pageId);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// updateUI dereferences walletHelper without a check, so it is called only once the helper
		// exists.
		if(walletHelper != null){
			updateUI();
		}
	}
	
	@Override
	public String getActionBarTitle() {
		if(getActivity() != null){
			return getString(R.string.str_wallet_title);
		}
		return null;
	}

	@Override
	public void cleanUp() {
		
	}

	@Override
	public void updateUI() {
		walletHelper.updateUI();
	}
}
