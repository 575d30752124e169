package utils;

public interface Defaults {
    Settings2 DEFAULT  =  new DefaultSettings();
}
