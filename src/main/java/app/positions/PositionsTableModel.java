package app.positions;

import app.fix.FixMessage;

public class PositionsTableModel extends FixMessage {
	
	public PositionsTableModel() {
		super("W");
	}
	
	/**
	 * createDefault assigns a new id through addNewId; the plain constructor does not.
	 */
	public static PositionsTableModel createDefault() {
		PositionsTableModel model = new PositionsTableModel();
		model.addNewId();
		return model;
	}
}
