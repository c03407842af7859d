package com.calviza.filliboyakatalog.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.PartDownload;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.util.List;

import javax.inject.Inject;

/**
 * Stands in for an article whose content cannot be shown yet (R.layout.view_article_info): its
 * kicker, title, author and description, and how its download stands. When the article becomes
 * the one in focus, a running folio download is asked to fetch it first.
 */
public class ArticleInfoView extends LinearLayout {

    @Inject
    ThreadUtils _threadUtils;

    private TextView _kickerView;
    private TextView _titleView;
    private TextView _authorView;
    private TextView _descriptionView;
    private TextView _downloadStateView;
    private ProgressBar _downloadProgressView;

    private Article _article = null;
    /** The article's operation whose progress is shown */
    private Operation<?> _observedOperation = null;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /**
     * Updates run on the UI thread; article and operation signals may come from any thread.
     */
    private final Runnable _updateDownloadStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateDownloadState();
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler =
        new Signal.Handler<List<PropertyChange<Article>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Article>> changes) {
                _threadUtils.runOnUiThread(_updateDownloadStateRunnable);
            }
        };

    private final Signal.Handler<Object> _progressHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object operation) {
            _threadUtils.runOnUiThread(_updateDownloadStateRunnable);
        }
    };

    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _kickerView = (TextView) findViewById(R.id.kicker);
        _titleView = (TextView) findViewById(R.id.title);
        _authorView = (TextView) findViewById(R.id.author);
        _descriptionView = (TextView) findViewById(R.id.description);
        _downloadStateView = (TextView) findViewById(R.id.article_download_state);
        _downloadProgressView = (ProgressBar) findViewById(R.id.article_download_progress);
    }

    public void setArticle(Article article) {
        removeContent();
        _article = article;
        setText(_kickerView, article.getKicker());
        setText(_titleView, article.getTitle());
        setText(_authorView, article.getAuthor());
        setText(_descriptionView, article.getDescription());
        _article.getChangedSignal().add(_articleChangedHandler);
        updateDownloadState();
    }

    public void setDistanceFromFocusArticle(int distanceFromFocusArticle) {
        boolean becameFocus = distanceFromFocusArticle == 0 && _distanceFromFocusArticle != 0;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        if (becameFocus && _article != null && !_article.isInstalled()) {
            Operation<?> folioOperation = _article.getFolio().getCurrentStateChangingOperation();
            if (folioOperation instanceof FolioDownload) {
                ((FolioDownload) folioOperation).prioritizeArticle(_article);
            }
        }
    }

    /**
     * Stops following the article; the view is about to be dropped.
     */
    public void removeContent() {
        if (_article != null) {
            _article.getChangedSignal().remove(_articleChangedHandler);
            _article = null;
        }
        observeOperation(null);
    }

    private void updateDownloadState() {
        if (_article == null) {
            return;
        }
        Operation<?> operation = _article.getCurrentStateChangingOperation();
        observeOperation(operation);

        if (_article.isInstalled()) {
            _downloadStateView.setVisibility(View.GONE);
            _downloadProgressView.setVisibility(View.GONE);
        } else if (operation != null) {
            _downloadStateView.setText(R.string.cover_downloading);
            _downloadStateView.setVisibility(View.VISIBLE);
            Object progress = operation.getProgress();
            if (progress instanceof PartDownload.Progress && ((PartDownload.Progress) progress).getTotalBytes() > 0) {
                PartDownload.Progress partProgress = (PartDownload.Progress) progress;
                _downloadProgressView.setIndeterminate(false);
                _downloadProgressView.setMax(100);
                _downloadProgressView.setProgress(
                        (int) (partProgress.getBytesDownloaded() * 100 / partProgress.getTotalBytes()));
            } else {
                _downloadProgressView.setIndeterminate(true);
            }
            _downloadProgressView.setVisibility(View.VISIBLE);
        } else {
            _downloadStateView.setText(R.string.waiting_to_download);
            _downloadStateView.setVisibility(View.VISIBLE);
            _downloadProgressView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void observeOperation(Operation<?> operation) {
        if (operation == _observedOperation) {
            return;
        }
        if (_observedOperation != null) {
            ((Signal) _observedOperation.getProgressSignal()).remove(_progressHandler);
        }
        _observedOperation = operation;
        if (operation != null) {
            ((Signal) operation.getProgressSignal()).add(_progressHandler);
        }
    }

    /**
     * A field the article does not have takes no room.
     */
    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
