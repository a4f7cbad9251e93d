/*
 * Fills a VASTModel from the first Ad of a parsed VAST document, with first and text taking the
 * first matching descendant and id reading numeric id attributes. A VAST root with no Ad gives a
 * model whose adFilled is false and whose other fields are empty.
 */
package com.seltevel.ads.models.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads standard VAST elements where VAST has one; the advertised app's id and the alternative
 * click link come from the ad's Extension (AppId, AlternativeClickThrough).
 */
public class VASTParser {
    /** Returns null for a document that is not VAST. */
    public static VASTModel Parse(Document doc) {
        Element root = doc.getDocumentElement();
        if (!root.getTagName().equals("VAST"))
            return null;

        VASTModel vast = new VASTModel();
        // getElementsByTagName searches every descendant, so this is the first Ad in document
        // order, however deeply nested.
        Element ad = first(root, "Ad");
        vast.ad_filled = ad != null;
        if (ad == null)
            return vast;

        // An absent element or id attribute gives 0; a non-numeric id throws NumberFormatException
        // out of Parse.
        vast.campaign_id = id(ad);
        vast.creative_id = id(first(ad, "Creative"));
        vast.static_resource = text(ad, "StaticResource");
        vast.click_through = text(ad, "ClickThrough");
        vast.companion_click_through = text(ad, "CompanionClickThrough");
        vast.app_id = text(ad, "AppId");
        vast.alternative_click_through = text(ad, "AlternativeClickThrough");

        NodeList media_files = ad.getElementsByTagName("MediaFile");
        for (int i = 0; i < media_files.getLength(); i++) {
            Element media_file = (Element) media_files.item(i);
            // Keyed by the id attribute in document order; a repeated id keeps its first position
            // but takes the later link, which matters for getMediaFile's fallback to the first
            // entry.
            vast.media_files.put(media_file.getAttribute("id"), media_file.getTextContent().trim());
        }
        return vast;
    }

    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String tag) {
        Element element = first(parent, tag);
        return element == null ? null : element.getTextContent().trim();
    }

    private static int id(Element element) {
        String id = element == null ? "" : element.getAttribute("id");
        return id.isEmpty() ? 0 : Integer.parseInt(id);
    }
}
