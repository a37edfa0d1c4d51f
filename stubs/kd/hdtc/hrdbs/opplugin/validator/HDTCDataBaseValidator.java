/* Stand-in for the platform library: the base of the app's validators; it adds no check of its own. */
package kd.hdtc.hrdbs.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HDTCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
