/*
 * Registers per-field checks for a Vat with the inherited addValidator. Description and percentage
 * are required, and defaultSelected is checked against visible.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.Vat;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

public class VatValidator extends BaseValidator<Vat> {

    public VatValidator() throws ContainerException {
        super.addValidator("vatId", null);
        super.addValidator("description", (dto) -> {
            if (StringUtil.isEmpty(dto.getDescription())) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        // Only null fails; a percentage of 0 passes.
        super.addValidator("percentage", (dto) -> {
            if (dto.getPercentage() == null) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        super.addValidator("visible", null);
        // A Vat cannot be the default while hidden. defaultSelected true with visible false fails,
        // and every other combination returns null.
        super.addValidator("defaultSelected", (dto) -> {
            if (dto.isDefaultSelected() && !dto.isVisible()) {
                return new ValidatorResult(false, "ongeldige waarde");
            }
            return null;
        });
    }

}
