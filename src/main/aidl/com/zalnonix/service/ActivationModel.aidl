package com.zalnonix.service;

parcelable ActivationModel;
