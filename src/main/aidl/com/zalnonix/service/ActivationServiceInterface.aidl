package com.zalnonix.service;

import com.zalnonix.service.ActivationModel;

interface ActivationServiceInterface {
	ActivationModel read();
}
