package com.privifen.paging
