/*
 * Immutable holder of the texts and two row lists of a compliance annotation sheet, passed between
 * Android components as a Parcelable. writeToParcel and CREATOR must write and read the fields in
 * exactly the same order. Each list is preceded by a presence marker so that a null list comes
 * back as null and an empty list as empty.
 */
package listeners;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The content of a compliance annotation sheet. Every part may be missing (null); an empty
 * response shows an empty sheet.
 */
public final class ComplianceAnnotationResponse implements Parcelable {
    private final String title;
    private final String topDescription;
    private final String tableTitle;
    private final List<TextPairRow> tableRows;
    private final String bottomDescriptionTitle;
    private final String bottomDescription;
    private final String learnMoreLink;
    private final String timelineTitle;
    private final List<OptionalTextRow> timelineRows;
    private final String tag;
    private final String faqContext;

    /**
     * Leaves every field null, which gives the empty sheet.
     */
    public ComplianceAnnotationResponse() {
        this(null, null, null, null, null, null, null, null, null, null, null);
    }

    public ComplianceAnnotationResponse(String title, String topDescription, String tableTitle, List<TextPairRow> tableRows,
                                        String bottomDescriptionTitle, String bottomDescription, String learnMoreLink,
                                        String timelineTitle, List<OptionalTextRow> timelineRows, String tag, String faqContext) {
        this.title = title;
        this.topDescription = topDescription;
        this.tableTitle = tableTitle;
        // The lists are stored as the given references, so a caller that later changes its list
        // changes what this response returns.
        this.tableRows = tableRows;
        this.bottomDescriptionTitle = bottomDescriptionTitle;
        this.bottomDescription = bottomDescription;
        this.learnMoreLink = learnMoreLink;
        this.timelineTitle = timelineTitle;
        this.timelineRows = timelineRows;
        this.tag = tag;
        this.faqContext = faqContext;
    }

    public String getTitle() {
        return title;
    }

    public String getTopDescription() {
        return topDescription;
    }

    public String getTableTitle() {
        return tableTitle;
    }

    public List<TextPairRow> getTableRows() {
        return tableRows;
    }

    public String getBottomDescriptionTitle() {
        return bottomDescriptionTitle;
    }

    public String getBottomDescription() {
        return bottomDescription;
    }

    public String getLearnMoreLink() {
        return learnMoreLink;
    }

    public String getTimelineTitle() {
        return timelineTitle;
    }

    public List<OptionalTextRow> getTimelineRows() {
        return timelineRows;
    }

    /**
     * The FAQ tag the sheet links to.
     */
    public String getTag() {
        return tag;
    }

    public String getFaqContext() {
        return faqContext;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(topDescription);
        dest.writeString(tableTitle);
        // The presence marker comes first and is read back by the readInt in createFromParcel, so
        // this write and that read must stay paired.
        dest.writeInt(tableRows != null ? 1 : 0);
        if (tableRows != null) {
            dest.writeTypedList(tableRows);
        }
        dest.writeString(bottomDescriptionTitle);
        dest.writeString(bottomDescription);
        dest.writeString(learnMoreLink);
        dest.writeString(timelineTitle);
        dest.writeInt(timelineRows != null ? 1 : 0);
        if (timelineRows != null) {
            dest.writeTypedList(timelineRows);
        }
        dest.writeString(tag);
        // faqContext is written last; a new field must be added at the same position in both
        // writer and reader.
        dest.writeString(faqContext);
    }

    public static final Creator<ComplianceAnnotationResponse> CREATOR = new Creator<ComplianceAnnotationResponse>() {
        @Override
        public ComplianceAnnotationResponse createFromParcel(Parcel in) {
            String title = in.readString();
            String topDescription = in.readString();
            String tableTitle = in.readString();
            // Reads the marker written by writeToParcel: nonzero means a list follows, zero leaves
            // the field null. Example: an empty table is written as 1 and then a count of 0, and
            // it comes back as an empty list, not null.
            List<TextPairRow> tableRows = in.readInt() != 0 ? in.createTypedArrayList(TextPairRow.CREATOR) : null;
            String bottomDescriptionTitle = in.readString();
            String bottomDescription = in.readString();
            String learnMoreLink = in.readString();
            String timelineTitle = in.readString();
            List<OptionalTextRow> timelineRows = in.readInt() != 0 ? in.createTypedArrayList(OptionalTextRow.CREATOR) : null;
            // Java evaluates arguments left to right, so the first of the two trailing readString
            // calls yields tag and the second faqContext, matching the write order.
            return new ComplianceAnnotationResponse(title, topDescription, tableTitle, tableRows, bottomDescriptionTitle,
                    bottomDescription, learnMoreLink, timelineTitle, timelineRows, in.readString(), in.readString());
        }

        @Override
        public ComplianceAnnotationResponse[] newArray(int size) {
            return new ComplianceAnnotationResponse[size];
        }
    };
}
