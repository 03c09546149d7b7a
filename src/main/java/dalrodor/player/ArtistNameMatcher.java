package dalrodor.player;

    public class ArtistNameMatcher {
        public boolean matchesArtist(String streamTitle, String searchTerm) {
            String alternate = "";
            if (streamTitle.contains("pink")) {
                alternate = streamTitle.replace("pink", "p!nk");
            }
            if (streamTitle.contains("p!nk")) {
                alternate = streamTitle.replace("p!nk", "pink");
            }
            if (streamTitle.contains("ke$ha")) {
                alternate = streamTitle.replace("ke$ha", "kesha");
            }
            if (streamTitle.contains("kesha")) {
                alternate = streamTitle.replace("kesha", "ke$ha");
            }
            return !alternate.equals("")
                    && (alternate.contains(searchTerm) || searchTerm.contains(alternate));
        }
    }
