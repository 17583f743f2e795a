package itx.erp.sales.validator;

import itx.erp.sales.model.Offer;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class OfferValidator extends BaseValidator<Offer> {

    public OfferValidator() throws ContainerException {
        super.addValidator("offerId", null);
        super.addValidator("customerId", (dto) -> {
            if (dto.getCustomerId() == null) {
                return new ValidatorResult(false, "verplicht");
            }
            return null;
        });
        super.addValidator("offerDate", null);
        super.addValidator("subject", null);
        super.addValidator("comment", null);
        super.addValidator("internalNote", null);
    }

}
