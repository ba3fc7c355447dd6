package com.ralnozo.app.account

import com.ralnozo.app.util.contactVisibilityText
import com.ralnozo.app.util.visibilitySummary
import org.junit.Assert.assertEquals
import org.junit.Test

class VisibilityTextTest {
    private val filter = listOf("RATING_ABOVE", "CHARGED_ME", "UNKNOWN")

    @Test fun summaryBranches() {
        assertEquals("всем", visibilitySummary("ALL", filter, 4.0))
        assertEquals("никому", visibilitySummary("NONE", filter, 4.0))
        assertEquals(
            "согласно фильтру (с рейтингом выше 4,5, у кого ранее заряжался)",
            visibilitySummary("FILTER", filter, 4.5)
        )
        assertEquals("никому (фильтр пуст)", visibilitySummary(null, listOf("UNKNOWN"), 4.0))
    }

    @Test fun explanationBranches() {
        assertEquals("Контакт будет виден всем пользователям.", contactVisibilityText("ALL", filter, 4.0))
        assertEquals("Контакт скрыт от всех пользователей.", contactVisibilityText("NONE", filter, 4.0))
        assertEquals(
            "Контакт виден пользователям, соответствующим хотя бы одному из условий: " +
                "с рейтингом выше 4; у кого ранее заряжался. Настроить фильтр можно в профиле.",
            contactVisibilityText("FILTER", filter, 4.0)
        )
        assertEquals(
            "Контакт скрыт: фильтр видимости пуст. Настроить фильтр можно в профиле.",
            contactVisibilityText("FILTER", emptyList(), 4.0)
        )
    }
}
