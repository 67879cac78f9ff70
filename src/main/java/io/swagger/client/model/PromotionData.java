/*
 * Root object that DefaultApi.moregameGet decodes from the response body and hands to its
 * listener; its three sections are nested objects, each decoded by field name.
 */
package io.swagger.client.model;

/**
 * The answer of GET /moregame: everything the promotion library shows for one language.
 */
public class PromotionData {

    /**
     * moregameGet sends a null result to the error listener, so a delivered object is never null,
     * but any section the JSON leaves out is.
     */
    private RecommendedApps recommendedApps;
    private EditorApps editorApps;
    private InterstitialApps interstitialApps;

    public RecommendedApps getRecommendedApps() {
        return recommendedApps;
    }

    public void setRecommendedApps(RecommendedApps recommendedApps) {
        this.recommendedApps = recommendedApps;
    }

    public EditorApps getEditorApps() {
        return editorApps;
    }

    public void setEditorApps(EditorApps editorApps) {
        this.editorApps = editorApps;
    }

    public InterstitialApps getInterstitialApps() {
        return interstitialApps;
    }

    public void setInterstitialApps(InterstitialApps interstitialApps) {
        this.interstitialApps = interstitialApps;
    }
}
