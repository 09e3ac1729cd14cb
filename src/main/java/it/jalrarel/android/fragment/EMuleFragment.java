package it.jalrarel.android.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import it.jalrarel.android.R;
import it.jalrarel.android.activity.EMuleActivity;
import it.jalrarel.android.bean.EMuleContext;

/**
 * Generic abstract Fragment to inherit
 */
public abstract class EMuleFragment extends Fragment
        implements
        SwipeRefreshLayout.OnRefreshListener {

    protected EMuleContext mEMuleContext;

    protected SwipeRefreshLayout mRefreshLayout;

    /**
     * Sometimes you need to propagate a dialog result to a delegate Fragment. If so, overload this method in your
     * delegate.
     */
    public void onDialogResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Est√© fragmento abstrato deve expor um metodo para atualizar seus conteudos.
     */
    public abstract void refreshContent(EMuleContext emuleContext);

    /**
     * Swipe-to-refresh goes to the host Activity, which must be an EMuleActivity or the cast
     * fails.
     */
    @Override
    public void onRefresh() {
        ((EMuleActivity)getActivity()).refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = this.getView();
        // A fragment with no view skips binding, and mRefreshLayout keeps its previous value.
        if (view == null)
            return;

        // Layouts without refreshLayout leave this null, and stopRefreshing allows for that.
        mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refreshLayout);

        if (mRefreshLayout != null) {
            mRefreshLayout.setOnRefreshListener(this);
            // Four colors that alternate between two resources in the spinner.
            mRefreshLayout.setColorSchemeResources(
                    R.color.swype1, R.color.swype2, R.color.swype1, R.color.swype2);
        }
    }

    /**
     * Stop the refreshing animation.
     */
    public void stopRefreshing() {
        if (mRefreshLayout != null)
            mRefreshLayout.setRefreshing(false);
    }
}
