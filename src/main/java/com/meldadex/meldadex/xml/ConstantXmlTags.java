/*
 * Holds the element names, attribute names and attribute values for the XML exchanged with the
 * backend, grouped by message type in nested classes. The request classes use them to write
 * elements and attributes. The SAX handlers compare parsed local names against them with exact,
 * case-sensitive equality, so changing a value changes both what is sent and what is recognized.
 * Several groups repeat the same string, such as user-id, location-id, name and rsvp, so a handler
 * matching by local name alone cannot tell which group an element came from.
 */
package com.meldadex.meldadex.xml;

public class ConstantXmlTags {      

    /**
     * Names of elements in the user document; UserProfileUpdateRequest also uses these strings as
     * shared-preference keys, so a renamed tag must match whatever stored the profile.
     */
    public static class RegistrationXmlTags {
        public static final String FIRST_NAME = "first-name";
        public static final String LAST_NAME = "last-name";
        public static final String EMAIL = "email";
        public static final String PHONE_NUMBER = "phone-number";
        public static final String PHONE_NUMBER_VALIDATED = "phone-number-validated";
        public static final String LOCATION_ID = "location-id";
        public static final String DATE_OF_BIRTH = "dob";
        public static final String GENDER = "gender";
        public static final String SMS_OK = "sms-ok";
        public static final String EMAIL_OK = "email-ok";
        public static final String PUSH_OK = "push-ok";
        public static final String FACEBOOK_ACCESS_TOKEN = "fb-access-token";
        public static final String PASSWORD = "password";
        public static final String USER = "user";
        public static final String USER_ID = "user-id";
        public static final String SESSION_TOKEN = "session-token";
        public static final String REGISTRATION_COMPLETED = "registration-completed";
        /**
         * The tag text differs from the constant name: the element is autologon-enabled.
         */
        public static final String AUTOLOGON = "autologon-enabled";
        public static final String FACEBOOK_EXPIRATION = "fb-expiration";
    }      

    public static class LocationXmlTags {
        public static final String KEY_LOCATION = "location";
        public static final String KEY_ID = "id";
        public static final String KEY_NAME = "name";
        public static final String KEY_REGION = "region";
    }

    public static class RsvpXmlTags {
        public static final String EVENT_ID = "event-id";
        public static final String RSVP ="rsvp";
        public static final String GUEST_COUNT = "guest-count";
        public static final String CREATED = "created";
        public static final String RSVP_ID = "rsvp-id";
        public static final String DELETED = "deleted";
        public static final String USER_ID = "user-id";
    } 
    
    /**
     * Matched by EventListContentHandler against local names; each child's text becomes one column
     * in the event's ContentValues, and the closing event tag hands that row to the listener.
     */
    public static class EventXmlTags {
        public static final String VENUE_ID = "venue-id";
        public static final String LOCATION_ID = "location-id";
        public static final String EVENT = "event";
        public static final String NAME = "name";
        public static final String EVENT_ID = "event-id";
        public static final String DESCRIPTION = "description";
        public static final String OFFER = "offer";
        public static final String FRIENDS_GOING = "friends-going";
        public static final String IMAGE_URL = "image-url"; 
        public static final String FLYER_URL = "flyer-url";       
        public static final String DATE = "date";  
        public static final String RSVP = "rsvp";
        public static final String ADDRESS = "address";        
        public static final String DETAILS_URL = "details-url";
        public static final String MAX_GUESTS = "max-guests";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String EL_IMAGE_URL = "el-image-url";
        public static final String DOOR_POLICY = "door-policy-text";
        /**
         * The Java name and the tag differ: RSVPS_TOTAL is rsvps-count, stored under the column
         * rsvpsCount.
         */
        public static final String RSVPS_TOTAL = "rsvps-count";
        public static final String MAX_RSVP = "max-rsvp";
        public static final String TRUE_RSVP_COUNT = "true-rsvp-count";
        public static final String POP_UP_MESSAGE = "pop-up-message";
    }
    
    public static class PhoneNumberVerificationXmlTags {
        public static final String PHONE_NUMBER_VERIFICATION_CODE = "verification-code";
        public static final String PHONE_NUMBER = "phone-number";
        public static final String RESULT = "result";
        public static final String RESPONSE = "response";
        public static final String ERRORS = "errors";
        public static final String PHONE_NUMBER_VERIFICATION = "phone-number-verification-code";
    }
    
    /**
     * Matched by RedemptionResponseHandler in a string switch, so case counts: the root must be
     * exactly Redemption with a capital R, while the children are lower-case and hyphenated.
     */
    public static class RedemptionXmlTags {
        public static final String KEY_ROOT_TAG_REDEMPTION = "Redemption";
        public static final String EVENT_ID = "event-id";
        public static final String DATE_DESCRIPTOR = "date-description";
        public static final String EVENT_NAME = "event-name";
        public static final String OFFER = "offer";
        /**
         * The guest count arrives under the tag pluses, and IMAGE_URL below reads file-path.
         */
        public static final String NUM_GUESTS = "pluses";
        public static final String NAME = "name";
        public static final String ADDRESS = "address";
        public static final String USER_NAME = "user-name";
        public static final String GENERAL_TEXT_1 = "general-text-1";
        public static final String GENERAL_TEXT_2 = "general-text-2";
        public static final String DESCRIPTION = "description";
        public static final String REGION = "region";
        public static final String IMAGE_URL = "file-path";
        public static final String VENUE_NAME = "venue-name";
    }

    /**
     * Tags for the document written by UpdateSocialTokenRequest; its TYPE element also carries a
     * type attribute from ConstantXmlTags.TYPE, and both are spelled type.
     */
    public static class SocialTokenXmlTags {
        public static final String SOCIALTOKEN = "social-token";
        public static final String TOKEN = "token";
        public static final String EXPIRATION = "expiration";
        public static final String TYPE = "type";
    }

    public static final String ERROR = "error";
    public static final String ERRORS = "errors";

    /**
     * Attribute name used on typed elements, paired with one of the three values below to mark the
     * text as integer, string or datetime.
     */
    public static final String TYPE = "type";
    public static final String INTEGER = "integer";
    public static final String STRING = "string";
    public static final String DATE_TIME = "datetime";

}
