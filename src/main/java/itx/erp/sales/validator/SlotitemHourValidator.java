package itx.erp.sales.validator;

import itx.erp.sales.model.SlotitemHour;

import belnorix.exception.ContainerException;
import belnorix.model.validator.BaseValidator;
import belnorix.model.validator.ValidatorResult;

public class SlotitemHourValidator extends BaseValidator<SlotitemHour> {

    public SlotitemHourValidator() throws ContainerException {
        super.addValidator("slotitemHourId", null);
        // A time of day as HH:mm, from 00:00 to 23:59.
        super.addValidator("startTime", (dto) -> {
            String t = dto.getStartTime();
            if (t == null || !t.matches("^([01][0-9]|2[0-3]):[0-5][0-9]$")) {
                return new ValidatorResult(false, "ongeldige waarde");
            }
            return null;
        });
        super.addValidator("duration", (dto) -> {
            if (dto.getDuration() == null || dto.getDuration() <= 0) {
                return new ValidatorResult(false, "ongeldige waarde");
            }
            return null;
        });
        super.addValidator("days", null);
        super.addValidator("slotplanPricetypeId", null);
    }

}
