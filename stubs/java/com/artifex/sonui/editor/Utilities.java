/*
 * Stand-in for the document SDK's editor UI (an engine and renderer not served here): plain and
 * state-keeping, no rendering or layout of document content.
 */
package com.artifex.sonui.editor;

import com.artifex.sonui.editor.placementtool.AttachmentPlacementTool;
import com.artifex.sonui.editor.placementtool.LinkPlacementTool;
import com.artifex.sonui.editor.placementtool.StampPlacementTool;

/** The handlers and selectors the app hands to the editor. */
public class Utilities {
    private static SODataLeakHandlers mDataLeakHandlers;
    private static LinkPlacementTool.LinkSelector mLinkSelector;
    private static StampPlacementTool.StampSelector mStampSelector;
    private static AttachmentPlacementTool.AttachmentSelector mAttachmentSelector;

    public static void setDataLeakHandlers(SODataLeakHandlers handlers) { mDataLeakHandlers = handlers; }
    public static SODataLeakHandlers getDataLeakHandlers() { return mDataLeakHandlers; }
    public static void setLinkSelector(LinkPlacementTool.LinkSelector selector) { mLinkSelector = selector; }
    public static LinkPlacementTool.LinkSelector getLinkSelector() { return mLinkSelector; }
    public static void setStampSelector(StampPlacementTool.StampSelector selector) { mStampSelector = selector; }
    public static StampPlacementTool.StampSelector getStampSelector() { return mStampSelector; }
    public static void setAttachmentSelector(AttachmentPlacementTool.AttachmentSelector selector) { mAttachmentSelector = selector; }
    public static AttachmentPlacementTool.AttachmentSelector getAttachmentSelector() { return mAttachmentSelector; }
}
