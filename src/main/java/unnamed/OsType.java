package unnamed;

public enum OsType implements av {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int index;

    OsType(int index) {
        this.index = index;
    }

    @Override
    public final int a() {
        return this.index;
    }
}
