// Stand-in for Google Mobile Ads' AdRequest. The stand-in ads serve every request alike, so the
// targeting the app sets is taken and not used.
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private AdRequest() { }

    public static final class Builder {

        public Builder setLocation(Location location) {
            return this;
        }

        public Builder setGender(int gender) {
            return this;
        }

        public Builder setBirthday(Date birthday) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
