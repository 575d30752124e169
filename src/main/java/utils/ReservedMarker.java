package utils;

public abstract class ReservedMarker {
}
