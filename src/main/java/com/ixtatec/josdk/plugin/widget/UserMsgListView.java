/*
 * Shows a paged list of user messages fetched over HTTP, with an embedded WebView for messages
 * that link to a page. Attaching shows the loading state and queues work message 0;
 * handleWorkMessage posts a JSON request for the current page and hands the parsed response to
 * handleUiMessage under the same what code, where items are appended to msgItems and page advances
 * after a full page. The list's refresh callback follows the same path with what 1, but only
 * appends. The show methods switch between loading, content, empty and web states by setting
 * msgListContainer, msgList, waitView and webViewContainer together. Detaching clears the items
 * and resets paging, so the next attach starts again from page 0.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtatec.josdk.plugin.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.GameConfig;
import unnamed.HttpClient;
import unnamed.MsgListResponse;

/**
 * Acts as the click listener for its three buttons and as the LoadingView retry listener, so a tap
 * on waitView's failure state reloads through onRetry.
 */
public class UserMsgListView extends BaseFrameLayout implements View.OnClickListener, LoadingView.LoadingRetryListener {
    private View msgListContainer;
    private ProgressBar progressBar;
    private MyRefreshListView msgList;
    private LoadingView waitView;
    private ImageView backButton;

    private BaseAdapter adapter;

    /**
     * Backing list shared by MsgAdapter and both UI cases; every change must be followed by
     * notifyDataSetChanged.
     */
    private List<MsgListResponse.MsgListData.MsgItem> msgItems = new ArrayList<MsgListResponse.MsgListData.MsgItem>();

    /**
     * Page index sent with each request, starting at 0 and raised only after a page of 10 items.
     * For example, a first load of 10 items sets it to 1, so the next refresh asks for page 1; if
     * that returns 4 items, loading more stops and page stays 1.
     */
    private int page = 0;

    private View webViewContainer;
    private WebView webView;
    private View webBackButton;
    private View webViewBackButton;

    public UserMsgListView(Context context) {
        super(context);
        init();
    }

    public UserMsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserMsgListView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflation must come first because initViews looks up the inflated children, and the adapter
     * and listeners need the views that initViews assigns.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_msg_layout, this);
        initViews();
        initAdapter();
        initListeners();
    }

    private void initAdapter() {
        adapter = new MsgAdapter();
        msgList.setAdapter(adapter);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        // Each refresh queues work message 1, which requests the current page and appends whatever
        // comes back.
        msgList.setOnRefreshListener(new MyRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                workHandler.obtainMessage(1).sendToTarget();
            }
        });
        // Registers this view as the retry listener, so a tap on the failure state calls onRetry.
        waitView.setRetryView(this);
        webBackButton.setOnClickListener(this);
        webViewBackButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loading state is shown before the request is queued, so the spinner is already
        // visible while the request runs.
        showLoading();
        workHandler.obtainMessage(0).sendToTarget();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only queued what 0 loads are removed here; a pending what 1 request can still post its
        // result after detach.
        workHandler.removeMessages(0);
        if (msgItems != null) {
            msgItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (msgList != null) {
            // Undoes any setNoLoadMore left over from a short page, so paging works again after
            // the next attach.
            msgList.setCanLoadMore();
        }
        page = 0;
    }

    private void initViews() {
        msgList = findViewById(R.id.msg_list);
        backButton = findViewById(R.id.msg_back);
        waitView = findViewById(R.id.wait_view);
        webView = findViewById(R.id.web_view);
        msgListContainer = findViewById(R.id.msg_list_contianer);
        progressBar = findViewById(R.id.webview_progress);
        webBackButton = findViewById(R.id.web_back);
        webViewBackButton = findViewById(R.id.web_view_back);
        webViewContainer = findViewById(R.id.web_view_container);

        // Enables JavaScript and script-opened windows, and uses a wide viewport with overview
        // mode at 100 percent initial scale, so message pages fit the view width.
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBlockNetworkImage(false);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setDatabaseEnabled(true);
        webView.setWebChromeClient(new MsgWebChromeClient());
        webView.setInitialScale(100);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView rather than passing it to another app;
                // returning true tells the WebView the load was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The parameter shadows the field, so the outer webView is named explicitly; the
                // in-page back button shows only when there is history to go back to.
                webBackButton.setVisibility(UserMsgListView.this.webView.canGoBack() ? VISIBLE : GONE);
            }
        });
    }

    // Runs on the worker handler: fetches one page of messages and posts the result to the UI handler
    @Override
    public void handleWorkMessage(Message msg) {
        // Both cases send the same request. "offset" is the page size, and it must stay at 10 to
        // match the size checks in handleUiMessage. If the request throws, a null response is
        // posted, which the UI handler treats as a failure.
        switch (msg.what) {
            case 0:
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("gameId", GameConfig.getInstance().getGameId());
                    obj.put("gameToken", GameConfig.getInstance().getGameToken());
                    obj.put("page", page);
                    obj.put("offset", 10);
                    String body = HttpClient.getInstance().post("/api/v2/msg/get_list", obj.toString());
                    MsgListResponse response = null;
                    // A null body gives a null response, which the UI handler treats the same as a
                    // failed request.
                    if (body != null) {
                        response = new MsgListResponse(new JSONObject(body));
                    }
                    uiHandler.obtainMessage(0, response).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(0).sendToTarget();
                }
                break;
            // Identical to case 0 except for the what code, which sends the result to the refresh
            // branch of handleUiMessage.
            case 1:
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("gameId", GameConfig.getInstance().getGameId());
                    obj.put("gameToken", GameConfig.getInstance().getGameToken());
                    obj.put("page", page);
                    obj.put("offset", 10);
                    String body = HttpClient.getInstance().post("/api/v2/msg/get_list", obj.toString());
                    MsgListResponse response = null;
                    if (body != null) {
                        response = new MsgListResponse(new JSONObject(body));
                    }
                    uiHandler.obtainMessage(1, response).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(1).sendToTarget();
                }
                break;
        }

    }

    @Override
    public void onCancel() {
        //NOOP
    }

    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 0:
                try {
                    MsgListResponse response = (MsgListResponse) msg.obj;
                    // Code 0 is success. Any other code or a null response shows the failure,
                    // and a tap on it calls onRetry.
                    if (response != null && response.getCode() == 0) {
                        //Success
                        msgItems.addAll(response.getData().getItems());
                        adapter.notifyDataSetChanged();
                        // This checks the whole list, not only this response, so it tells apart an
                        // empty inbox from a filled one.
                        if (msgItems.size() > 0) {
                            showContent();
                            // A page shorter than 10 means the server has no more, so further
                            // loads are disabled; with exactly 10, page advances for the next
                            // refresh.
                            if (response.getData().getItems().size() < 10) {
                                msgList.setNoLoadMore();
                            } else {
                                page++;
                            }
                        } else {
                            showEmpty();
                        }
                    } else {
                        waitView.setLoadStatus(LoadingView.LoadingStatus.FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    // Called first so the refresh indicator ends even if the response failed or
                    // parsing throws.
                    msgList.onRefreshComplete();
                    MsgListResponse response = (MsgListResponse) msg.obj;
                    if (response != null && response.getCode() == 0) {
                        msgItems.addAll(response.getData().getItems());
                        adapter.notifyDataSetChanged();
                        // Only a page of exactly 10 advances page; any other count, including 0,
                        // stops further loads. A failed refresh leaves the list as it was and
                        // shows no failure state.
                        if (response.getData().getItems().size() == 10) {
                            page++;
                        } else {
                            msgList.setNoLoadMore();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Optional; while it is null, the back button does nothing.
     */
    private UserMsgListListener listener;

    public void setOnUserMsgListListener(UserMsgListListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.msg_back) {
            if (listener != null) {
                listener.onBack();
            }
        } else if (id == R.id.web_back) {
            // Steps back in the WebView history if there is any; otherwise the tap is ignored.
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == R.id.web_view_back) {
            // Returns to the list; the WebView keeps the page it last loaded.
            showContent();
        }
    }

    public interface UserMsgListListener {
        void onBack();
    }

    /**
     * Each show method sets all four views, so exactly one of the loading, content, empty or web
     * states is visible at a time.
     */
    public void showLoading() {
        msgListContainer.setVisibility(View.VISIBLE);
        msgList.setVisibility(View.GONE);
        waitView.setLoadStatus(LoadingView.LoadingStatus.LOADING);
        webViewContainer.setVisibility(GONE);
    }

    public void showContent() {
        msgListContainer.setVisibility(View.VISIBLE);
        waitView.setLoadStatus(LoadingView.LoadingStatus.SUCCESS);
        msgList.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(GONE);
    }

    @Override
    public void onRetry() {
        // Same view state as showLoading plus a new load; page is not changed, so the retry asks
        // for the page that failed.
        msgListContainer.setVisibility(View.VISIBLE);
        workHandler.obtainMessage(0).sendToTarget();
        msgList.setVisibility(View.GONE);
        waitView.setLoadStatus(LoadingView.LoadingStatus.LOADING);
        webViewContainer.setVisibility(GONE);
    }

    public void showEmpty() {
        msgListContainer.setVisibility(View.VISIBLE);
        msgList.setVisibility(View.GONE);
        waitView.setLoadStatus(LoadingView.LoadingStatus.NOMSG);
        webViewContainer.setVisibility(GONE);
    }

    /**
     * Hides the list container as a whole, so only the web container is visible until
     * web_view_back calls showContent.
     */
    public void showWebPage(final String url) {
        webView.loadUrl(url);
        waitView.setLoadStatus(LoadingView.LoadingStatus.SUCCESS);
        msgList.setVisibility(View.GONE);
        webViewContainer.setVisibility(VISIBLE);
        msgListContainer.setVisibility(GONE);
    }

    /**
     * Reads msgItems directly, so the adapter holds no copy of its own and depends on the owner
     * calling notifyDataSetChanged.
     */
    class MsgAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return msgItems.size();
        }

        @Override
        public Object getItem(int position) {
            return msgItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MsgViewHolder holder;
            // New rows store their holder in the view tag; recycled rows get it back from there
            // instead of looking up their children again.
            if (convertView == null) {
                holder = new MsgViewHolder();
                convertView = holder.itemView;
                convertView.setTag(holder);
            } else {
                holder = (MsgViewHolder) convertView.getTag();
            }
            final MsgListResponse.MsgListData.MsgItem msgItem = msgItems.get(position);
            holder.titleView.setText(msgItem.getTitle());
            holder.contentView.setText(msgItem.getContent());
            holder.dateView.setText(msgItem.getDate());
            // Reset first because a recycled row may have shown the detail marker for an earlier
            // type 1 item.
            holder.detailView.setVisibility(GONE);
            // Type 1 items open their URL in the embedded WebView. Other rows have their listener
            // cleared, so a recycled row does not keep an earlier item's click.
            if (msgItem.getType() == 1) {
                holder.detailView.setVisibility(VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showWebPage(msgItem.getUrl());
                    }
                });
            } else {
                convertView.setOnClickListener(null);
            }
            return convertView;
        }
    }

    class MsgViewHolder {
        private View itemView;
        private TextView titleView;
        private TextView contentView;
        private TextView dateView;
        private TextView detailView;

        public MsgViewHolder() {
            // Inflated with no parent, so the list assigns the row's layout params when it adds
            // the row.
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.msg_item, null);
            titleView = itemView.findViewById(R.id.msg_title);
            contentView = itemView.findViewById(R.id.msg_content);
            dateView = itemView.findViewById(R.id.msg_date);
            detailView = itemView.findViewById(R.id.msg_detail);
        }
    }

    /**
     * Drives progressBar from page load progress.
     */
    public class MsgWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Hides the bar at 100. Below that, it makes the bar visible if needed and updates its
            // value, so each new load shows the bar again.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        }
    }
}
