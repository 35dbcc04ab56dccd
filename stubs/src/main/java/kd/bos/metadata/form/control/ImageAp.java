// Stand-in for the host platform's class: an image in the form's design metadata.
package kd.bos.metadata.form.control;


public class ImageAp extends ButtonAp {
}
