/*
 * Builds intents that open the full contract selector in multiple-selection mode. The BAG security
 * type is excluded, and the intent passes FUTURES plus the joined OPTION and FUTURES_OPTION codes.
 * createDefaultIntent only supplies the resource title and delegates.
 */
package app.optionsintent;

import app.contracts.SecurityType;
import app.contracts.SecurityTypeInfo;
import resources.AndroidResources;
import app.resources.StringIds;

import android.content.Context;
import android.content.Intent;

import atws.shared.options.OptionsUtils;
import atws.shared.util.SelectContractIntents;

import java.util.Arrays;

abstract public class MultiSelectionIntents {

	public static Intent createDefaultIntent( Context appContext ) {
		// The title comes from MULTI_SELECTION_TITLE; callers who need another title call
		// createMultiSelectionIntent directly.
		String title = AndroidResources.getString( StringIds.MULTI_SELECTION_TITLE );
		return createMultiSelectionIntent( appContext, title );
	}

	public static Intent createMultiSelectionIntent( Context appContext, String title ) {
		return SelectContractIntents.createFullSelectContractIntent(appContext,
				SecurityType.typesExcluding(ListUtils.singletonList(SecurityType.BAG)),
				new String[]{SecurityTypeInfo.FUTURES.toString()},
				SecurityType.joinCodes(Arrays.asList(new SecurityType[]{SecurityType.OPTION, SecurityType.FUTURES_OPTION})),
				title, OptionsUtils.ComboWebAppStartupMode.MULTIPLE_SELECTION );
	}
}
