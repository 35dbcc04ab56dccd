// Stand-in for the host platform's enum: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating, InCurrentForm, NewTabPage, NewBrowserPage
}
