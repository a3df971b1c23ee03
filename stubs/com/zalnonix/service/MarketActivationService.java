/*
 * Stand-in for the market app's activation service, another app that is not here.
 * read() answers an inactive (unpaid) record; only a test's own call to setModel
 * hands it another one.
 */
package com.zalnonix.service;

public class MarketActivationService extends ActivationServiceInterface.Stub {

	private ActivationModel model = new ActivationModel();

	public void setModel(ActivationModel model) {
		this.model = model;
	}

	@Override
	public ActivationModel read() {
		return model;
	}
}
