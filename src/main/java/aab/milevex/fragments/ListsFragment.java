/*
 * Builds a vertical list with dividers in code and fills it with one menu row per category of the
 * loaded config. A tap sends that category's name and url to Navigator.openCategory. With no
 * config or no categories the list is empty.
 */
package aab.milevex.fragments;

import aab.descargarmusica.adapters.MenuAdapter;
import aab.descargarmusica.navigation.Navigator;
import app.milevex.AppContext;
import app.milevex.api.models.config.ConfigModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** The config's categories; a tap opens that category. */
public class ListsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        list.addItemDecoration(new DividerItemDecoration(inflater.getContext(), RecyclerView.VERTICAL));

        List<ConfigModel.Category> categories = new ArrayList<>();
        ConfigModel config = AppContext.getInstance().config;
        if (config != null && config.info != null && config.info.categories != null) {
            categories = config.info.categories;
        }
        MenuAdapter adapter = new MenuAdapter(inflater.getContext());
        for (int i = 0; i < categories.size(); i++) {
            ConfigModel.MenuItemModel item = new ConfigModel.MenuItemModel(categories.get(i).name);
            // The id is the category's index, and rows are added in order, so a row's position is
            // also its category's index.
            item.setId(i);
            adapter.addItem(item);
        }
        // categories is reassigned above and so is not effectively final; the lambda needs this
        // final copy.
        List<ConfigModel.Category> shown = categories;
        adapter.setOnItemClickListener((item, position) -> {
            ConfigModel.Category category = shown.get(position);
            Navigator.openCategory(category.name, category.url);
        });
        list.setAdapter(adapter);
        return list;
    }
}
