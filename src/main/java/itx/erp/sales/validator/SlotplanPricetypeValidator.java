/*
 * Registers per-field checks for a SlotplanPricetype with the inherited addValidator. Only name is
 * checked; the id and the active flag are registered with null.
 */
package itx.erp.sales.validator;

import itx.erp.sales.model.SlotplanPricetype;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

import org.eclipse.jetty.util.StringUtil;

public class SlotplanPricetypeValidator extends BaseValidator<SlotplanPricetype> {

    public SlotplanPricetypeValidator() throws ContainerException {
        super.addValidator("slotplanPricetypeId", null);
        // A null or empty name yields "verplicht"; a present name returns null.
        super.addValidator("name", (dto) -> {
            if (StringUtil.isEmpty(dto.getName())) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        super.addValidator("active", null);
    }

}
