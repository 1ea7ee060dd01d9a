package unnamed;

import com.google.protobuf.Internal;

public enum OsType implements Internal.EnumLite {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int index;

    OsType(int index) {
        this.index = index;
    }

    @Override
    public final int getNumber() {
        return this.index;
    }
}
