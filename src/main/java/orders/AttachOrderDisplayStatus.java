/*
 * Holds a Status and an optional order type and round-trips them through text: toString writes
 * NAME or NAME@code, and parse reads that back, logging and returning null when the name is
 * unknown. fromToken picks HIDDEN_CONTROLS when there is no order type and ATTACHED_ORDER
 * otherwise.
 */
package orders;

import utils.CommonUtils2;

public class AttachOrderDisplayStatus {

	/**
	 * Each constant fixes two flags: HIDDEN_CONTROLS has neither, DISPLAYED_CONTROLS only the
	 * transformed section, ATTACHED_ORDER both.
	 */
	public static enum Status {
		HIDDEN_CONTROLS(false, false),
		DISPLAYED_CONTROLS(true, false),
		ATTACHED_ORDER(true, true);

		private boolean m_attachOrdersSectionTransformed;
		private boolean m_attachOrderExpanded;

		private Status(boolean attachOrdersSectionTransformed, boolean attachOrderExpanded) {
			m_attachOrdersSectionTransformed = attachOrdersSectionTransformed;
			m_attachOrderExpanded = attachOrderExpanded;
		}

		public boolean attachOrdersSectionTransformed() {
			return m_attachOrdersSectionTransformed;
		}

		public boolean attachOrderExpanded() {
			return m_attachOrderExpanded;
		}
	}


	public Status status;
	public OrderTypeToken orderType;


	public AttachOrderDisplayStatus(Status status, OrderTypeToken orderType) {
		this.status = status;
		this.orderType = orderType;
	}


	public static AttachOrderDisplayStatus fromToken(OrderTypeToken attachOrderType) {
		if (attachOrderType == null) {
			return new AttachOrderDisplayStatus(Status.HIDDEN_CONTROLS, attachOrderType);
		} else {
			return new AttachOrderDisplayStatus(Status.ATTACHED_ORDER, attachOrderType);
		}
	}

	public static AttachOrderDisplayStatus parse(String status) {
		try {
			// status must not be null, since contains would throw a NullPointerException that is
			// not caught. Example: "ATTACHED_ORDER@X" yields ATTACHED_ORDER with the type for code
			// X.
			if (status.contains("@")) {
				String[] parts = status.split("@");
				Status s = Status.valueOf(parts[0]);

				// split drops trailing empty strings, so "DISPLAYED_CONTROLS@" gives one part and
				// the type becomes UNKNOWN.
				if (parts.length < 2) {
					return new AttachOrderDisplayStatus(s, OrderTypeToken.UNKNOWN);
				} else {
					return new AttachOrderDisplayStatus(s, OrderTypeToken.fromCode(parts[1]));
				}

			} else {
				// Without @, orderType stays null, so toString writes the bare name back.
				return new AttachOrderDisplayStatus(Status.valueOf(status), null);
			}
		} catch (IllegalArgumentException ex) {
			CommonUtils2.logError("Could not restore AttachOrderDisplayStatus, invalid data: " + status);
			return null;
		}

	}


	public Status getStatus() {
		return status;
	}


	public void setStatus(Status status) {
		this.status = status;
	}


	@Override
	public String toString() {
		if (orderType == null) {
			return status.toString();
		}

		return status + "@" + orderType.getCode();
	}
}
