package com.calviza.filliboyakatalog.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.ScrollPosition;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The folio's articles that the table of contents shows, in folio order, each in a
 * TocListItemView (R.layout.view_toc_list_item). The article that has the folio's focus is marked.
 */
public class TocListAdapter extends BaseAdapter {

    @Inject
    ThreadUtils _threadUtils;

    private final Context _context;
    private final Folio _folio;
    private final List<Article> _articles = new ArrayList<Article>();

    private final Runnable _notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    /**
     * A new focus article changes which item is marked.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
            @Override
            public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                if (message.getOldValue().getFocusIndex() != message.getNewValue().getFocusIndex()) {
                    _threadUtils.runOnUiThread(_notifyRunnable);
                }
            }
        };

    public TocListAdapter(Context context, Folio folio) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _folio = folio;
        for (Article article : folio.getArticles()) {
            if (!article.hideFromToc()) {
                _articles.add(article);
            }
        }
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    @Override
    public int getCount() {
        return _articles.size();
    }

    @Override
    public Article getItem(int position) {
        return _articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TocListItemView itemView = (convertView instanceof TocListItemView)
                ? (TocListItemView) convertView
                : (TocListItemView) LayoutInflater.from(_context).inflate(R.layout.view_toc_list_item, parent, false);
        Article article = getItem(position);
        boolean current = _folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex();
        itemView.setArticle(article, current);
        return itemView;
    }

    /**
     * Stops following the folio.
     */
    void onDestroy() {
        _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
    }
}
