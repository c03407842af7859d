package com.calviza.filliboyakatalog.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.folioview.controller.NavigationController;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.view.FolioDrawerLayout;
import com.calviza.filliboyakatalog.model.Folio;

import javax.inject.Inject;

/**
 * The table of contents of the current folio (R.id.toc_listview, the drawer of the reader). Choosing
 * an article moves the folio to it and closes the drawer.
 */
public class TocListView extends ListView implements AdapterView.OnItemClickListener {

    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    NavigationController _navigationController;

    private TocListAdapter _adapter = null;
    private FolioDrawerLayout _drawerLayout = null;

    public TocListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The reader is built for the current folio, so its contents are known from the start.
        Folio folio = _folioViewModel.getCurrentFolio();
        if (folio != null) {
            _adapter = new TocListAdapter(context, folio);
            setAdapter(_adapter);
        }
        setOnItemClickListener(this);
    }

    /**
     * Sets the drawer that holds this list, which closes once an article is chosen.
     */
    public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        _navigationController.setFolioPosition(_adapter.getItem(position).getId(),
                NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED);
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawer();
        }
    }

    /**
     * Stops following the folio; the reader is closing.
     */
    public void onDestroy() {
        if (_adapter != null) {
            _adapter.onDestroy();
        }
    }
}
