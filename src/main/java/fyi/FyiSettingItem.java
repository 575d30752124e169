package fyi;

import android.os.Bundle;

import atws.shared.activity.config.SettingScreen;
import atws.shared.activity.config.SettingSearcher;
import atws.shared.util.FyiBundles;

import feature.fyi.lib.model.FyiConfigType;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of FYI notification as an entry of the settings search: found by its name, description
 * and code, it opens the notification settings at its row.
 */
public class FyiSettingItem implements SettingSearcher.SearchableItem {

    public final FyiConfigType type;

    public FyiSettingItem(FyiConfigType type) {
        this.type = type;
    }

    @Override
    public String getTitle() {
        return type.getName() != null ? type.getName() : type.getCode();
    }

    @Override
    public String getSummary() {
        return type.getDescription() != null ? type.getDescription() : getTitle();
    }

    @Override
    public List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        keywords.add(getTitle());
        keywords.add(type.getCode());
        if (type.getDescription() != null) {
            keywords.add(type.getDescription());
        }
        return keywords;
    }

    @Override
    public SettingScreen getScreen() {
        return SettingScreen.NOTIFICATION;
    }

    @Override
    public Bundle getArguments() {
        return FyiBundles.createSettingBundle(type.getCode());
    }
}
