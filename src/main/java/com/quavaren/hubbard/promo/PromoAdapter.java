/*
 * Supplies pager pages from a copied list of promo entries, building a new PromoFragment for each
 * requested position. It also keeps a reference to whichever fragment the pager last marked as
 * primary, so callers can reach the visible page through getCurrentFragment.
 */
package com.quavaren.hubbard.promo;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quavaren.hubbard.data.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class PromoAdapter extends FragmentPagerAdapter {

    private List<AppConfig.Promo> mItems;
    private PromoFragment mCurrentFragment;

    public PromoAdapter(FragmentManager fm, List<AppConfig.Promo> items) {
        super(fm);
        // The copy means later changes to the caller's list do not change the page count or the
        // items.
        mItems = new ArrayList<>(items);
    }

    @Override
    public Fragment getItem(int position) {
        return PromoFragment.newInstance(mItems.get(position));
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d("PromoAdapter", "setPrimaryItem: " + position);
        // Only a PromoFragment is stored; any other object leaves the previous reference in place.
        if (mCurrentFragment != object && object instanceof PromoFragment) {
            mCurrentFragment = (PromoFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public PromoFragment getCurrentFragment() {
        // Null until the pager first calls setPrimaryItem with a PromoFragment.
        return mCurrentFragment;
    }
}
