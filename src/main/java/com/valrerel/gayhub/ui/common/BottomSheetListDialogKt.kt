package com.valrerel.gayhub.ui.common
