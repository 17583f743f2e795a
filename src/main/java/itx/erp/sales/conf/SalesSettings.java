/*
 * Exposes sales options that are stored as named settings in the shared ErpConfig. Every getter
 * and setter reads or writes the store directly through appConfig; none of the values is kept in
 * this object. Boolean options are stored as 1 or 0 and read back as true only when the stored
 * integer is above zero. Jackson skips the appConfig property, so serializing this object yields
 * only the values of the option getters.
 */
package itx.erp.sales.conf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import itx.erp.helper.ErpConfig;

import java.io.IOException;
import java.sql.SQLException;

@JsonIgnoreProperties("appConfig")
public class SalesSettings {
	protected ErpConfig appConfig;

	public ErpConfig getAppConfig() {
		return appConfig;
	}

	public void setAppConfig(ErpConfig appConfig) {
		this.appConfig = appConfig;
	}
	
	/**
	 * Any stored value other than the two recognised strings, including an unset one, is reported
	 * as excl_vat, so callers always get one of the two.
	 */
	public String getInputPrice() throws SQLException {
		String inputPrice = appConfig.getSetting("input_price");
		if("incl_vat".equals(inputPrice) || "excl_vat".equals(inputPrice)) {
			return inputPrice;
		} else {
			return "excl_vat";
		}
	}
	public void setInputPrice(String inputPrice) throws SQLException, IOException {
		appConfig.setSetting("input_price", inputPrice);
	}
	
	/**
	 * Jackson does not emit this method because it is not a bean getter; it wraps the checked
	 * SQLException in a RuntimeException.
	 */
	public boolean inputPriceExclVat() {
		try {
			return "excl_vat".equals(this.getInputPrice());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	public boolean inputPriceInclVat() {
		try {
			return "incl_vat".equals(this.getInputPrice());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Boolean getWeekPrices() throws SQLException {
		return appConfig.getSettingInt("sales_weekPrices", 0) > 0;
	}
	public void setWeekPrices(Boolean weekPrices) throws SQLException, IOException {
		appConfig.setSetting("sales_weekPrices", Integer.valueOf(weekPrices ? 1 : 0));
	}
	
	/**
	 * Unlike week and slot-plan prices, this option defaults to 1, so month prices count as
	 * enabled until a 0 is stored.
	 */
	public Boolean getMonthPrices() throws SQLException {
		return appConfig.getSettingInt("sales_monthPrices", 1) > 0;
	}
	public void setMonthPrices(Boolean monthPrices) throws SQLException, IOException {
		appConfig.setSetting("sales_monthPrices", Integer.valueOf(monthPrices ? 1 : 0));
	}
	
	public String getStartMonthInvoice() throws SQLException {
		return appConfig.getSetting("sales_startMonthInvoice");
	}
	public void setStartMonthInvoice(String startMonthInvoice) throws SQLException, IOException {
		appConfig.setSetting("sales_startMonthInvoice", startMonthInvoice);
	}
	
	public Boolean getSlotplanPrices() throws SQLException {
		return appConfig.getSettingInt("sales_slotplanPrices", 0) > 0;
	}
	public void setSlotplanPrices(Boolean slotplanPrices) throws SQLException, IOException {
		appConfig.setSetting("sales_slotplanPrices", Integer.valueOf(slotplanPrices ? 1 : 0));
	}
}
